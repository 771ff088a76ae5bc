package com.taltator.flitrack.vts.models;

/**
 * A server reply row; its fields come with the screens that read them.
 */
public class FuelGraphData {
}
