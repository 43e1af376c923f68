/*
 * Stand-in for the SwipyRefreshLayout library's direction type (the library is served by no
 * package registry here): the edges from which a pull may refresh.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH
}
