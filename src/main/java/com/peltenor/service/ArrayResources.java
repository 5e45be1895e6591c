/*
 * Holds six fixed int ids named after lists such as genders and statuses; being static final, they
 * are inlined wherever other classes use them.
 */
package com.peltenor.service;

public final class ArrayResources {
    public static final int gender_values = 2131623939;
    public static final int genders = 2131623938;
    public static final int parameter_types = 2131623936;
    public static final int parcel_types = 2131623937;
    public static final int status_values = 2131623941;
    public static final int statuses = 2131623940;
}
