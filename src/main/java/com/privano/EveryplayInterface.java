/*
 * Declares an empty public class whose only member is the implicit no-argument constructor.
 */
package com.privano;

public class EveryplayInterface {}
