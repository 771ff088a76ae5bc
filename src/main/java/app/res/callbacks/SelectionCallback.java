package app.res.callbacks;

/** Told the ids and the summary text of a choice applied in a multi-choice dialog. */
public interface SelectionCallback {
    /**
     * Both strings describe the same applied choice.
     */
    void onSelectionApplied(String ids, String summary);
}
