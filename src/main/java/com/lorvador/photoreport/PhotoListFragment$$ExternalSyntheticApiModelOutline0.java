/*
 * Declares an empty final class with no fields or methods.
 */
package com.lorvador.photoreport;

public final class PhotoListFragment$$ExternalSyntheticApiModelOutline0
{
}
