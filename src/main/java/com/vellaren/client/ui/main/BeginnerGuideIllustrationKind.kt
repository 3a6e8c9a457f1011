/*
 * Lists nine named illustration kinds in a fixed order, from WELCOME through DONE.
 */
package com.vellaren.client.ui.main

internal enum class BeginnerGuideIllustrationKind {
    WELCOME,
    IMPORT_MENU,
    IMPORT_METHODS,
    BOOKSHELF,
    REMOTE_SHELF,
    OPEN_READER,
    READER_MENU,
    READER_SETTINGS,
    DONE
}
