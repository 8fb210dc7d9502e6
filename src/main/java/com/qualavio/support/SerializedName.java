/*
 * Declares an annotation with no members; without @Retention it defaults to class retention, so
 * runtime reflection cannot see it.
 */
package com.qualavio.support;

public @interface SerializedName {
}
