/*
 * Callbacks the host activity receives for finished backups and changes in row selection.
 */
package com.zendetor.appbackuprestore;

import java.util.ArrayList;

public interface PackageChangeInterface {
     void packageChanged(ArrayList<String> packages);
    void checkedAllItems(boolean isChecked, int appCount);
    void itemSelectionCount(boolean isIncrement);
}
