/*
 * Names of reward moments that saveKiipMoment sends to the Kiip SDK.
 */
package com.peltenor.appcurl;

public enum KiipMoment {LIKE, REVIEW, SHARE, COMMENT, INSTALL}
