package com.zendetor.appbackuprestore;

/**
 * Two viewing modes. Code that switches on this must handle both values.
 */
enum ViewingFragment {
    INSTALL,
    ARCHIVED,
}
