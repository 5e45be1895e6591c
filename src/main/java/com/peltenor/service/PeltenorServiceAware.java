package com.peltenor.service;

/**
 * Marker interface with no members, implemented by PeltenorBaseActivity.
 */
public interface PeltenorServiceAware
{
}
