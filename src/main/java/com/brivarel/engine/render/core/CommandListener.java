/*
 * A false from onCommand or onHold lets the event travel on to the parent; Component ignores what
 * onFocus returns.
 */
package com.brivarel.engine.render.core;

/**
 * Receives the commands of a component: a click (gesture 22 or a centre key release), a hold
 * (gesture 23) and the component taking focus. Each returns whether it handled the command.
 */
public interface CommandListener {

	boolean onCommand(Command cmd, Component cmp);

	boolean onHold(Command cmd, Component cmp);

	boolean onFocus(Command cmd, Component cmp);
}
