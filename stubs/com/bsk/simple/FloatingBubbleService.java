/*
 * Stand-in for the floating-bubble library's base service, which no reachable registry serves.
 * BubbleService uses nothing of it beyond what android.app.Service has, so it adds nothing.
 */
package com.bsk.simple;

import android.app.Service;

public abstract class FloatingBubbleService extends Service {
}
