package com.brivarel.engine.render.core;

/**
 * The command a component hands to its CommandListener; which listener method is called tells a
 * click, a hold and a focus apart.
 */
public class Command {
}
