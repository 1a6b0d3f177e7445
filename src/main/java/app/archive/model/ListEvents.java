package app.archive.model;

/**
 * Codes posted through the view model's refresh values; REFRESH asks a tab to reload its list.
 */
public enum ListEvents {
    REFRESH(1);

    private final int code;

    ListEvents(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
