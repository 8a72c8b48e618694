/*
 * Same screen and behaviour as MainActivity, under a separate activity class.
 */
package us.talravio.controller;

public final class HomeActivity extends MainActivity {}
