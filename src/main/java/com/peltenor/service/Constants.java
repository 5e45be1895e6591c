/*
 * Declares a final class with no fields or methods; nothing can extend it.
 */
package com.peltenor.service;

public final class Constants {
}
