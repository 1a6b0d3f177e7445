package app.archive.model;

import android.graphics.drawable.Drawable;

/**
 * One app in either list: an installed package (path is its source APK) or a backup file (path is
 * the APK in the backup folder). The version name is shown as it is stored, e.g. "v1.2".
 */
public class AppEntry {
    private String appName;
    private String category = "";
    private long size;
    private long date;
    private String sortKey;
    private String filePath;
    private String packageName;
    private String extra = "";
    private String versionName;
    private String status = "";
    private Drawable icon;

    public AppEntry() {
    }

    public AppEntry(String appName, String category, long size, long date, String sortKey, String filePath, String packageName, String extra) {
        this.appName = appName;
        this.category = category;
        this.size = size;
        this.date = date;
        this.sortKey = sortKey;
        this.filePath = filePath;
        this.packageName = packageName;
        this.extra = extra;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getCategory() {
        return category;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Nothing sets a sort key of its own, so entries order by package name.
     */
    public String getSortKey() {
        return sortKey != null ? sortKey : packageName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getExtra() {
        return extra;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
