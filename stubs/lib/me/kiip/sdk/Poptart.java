/*
 * Stand-in for Poptart of the Kiip rewards SDK (me.kiip.sdk), which Maven Central does not serve.
 * Written for this project from its call sites; it is not the SDK's code. In the SDK a poptart is a
 * reward offer to show to the player; this stand-in's Kiip grants no reward, so it never makes one.
 */
package me.kiip.sdk;

public class Poptart {
}
