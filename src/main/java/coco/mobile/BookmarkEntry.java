/*
 * Bookmark list item that adds nothing to UrlEntry except its own type.
 */
package coco.mobile;

public class BookmarkEntry extends UrlEntry {

}
