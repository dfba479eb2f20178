package com.dortalia.fat12;

/**
 * A file or directory of a FileSystem; Fat12FileSystem gives none.
 */
public interface UsbFile {
}
