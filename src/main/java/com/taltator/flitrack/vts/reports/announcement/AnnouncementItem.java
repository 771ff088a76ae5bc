package com.taltator.flitrack.vts.reports.announcement;

/**
 * An announcement row of the server; its fields come with the screen that reads them.
 */
public class AnnouncementItem {
}
