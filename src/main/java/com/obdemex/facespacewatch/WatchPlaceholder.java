/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.obdemex.facespacewatch;

class WatchPlaceholder {
}
