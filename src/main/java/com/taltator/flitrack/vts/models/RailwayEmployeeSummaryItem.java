package com.taltator.flitrack.vts.models;

/**
 * A server reply row that the API names; no screen of the app reads its fields.
 */
public class RailwayEmployeeSummaryItem {
}
