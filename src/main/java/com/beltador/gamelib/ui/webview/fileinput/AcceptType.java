/*
 * Two kinds of content a page's file input can ask for: images only, or any file.
 */
package com.beltador.gamelib.ui.webview.fileinput;

/**
 * What a file input accepts: images, or any file.
 */
public enum AcceptType {
    IMAGE,
    FILE
}
