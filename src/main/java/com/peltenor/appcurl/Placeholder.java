/*
 * Empty final class with no members and no behaviour.
 */
package com.peltenor.appcurl;

public final class Placeholder {
}
