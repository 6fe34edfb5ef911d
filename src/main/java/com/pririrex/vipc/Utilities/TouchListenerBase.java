/*
 * Abstract, empty View.OnTouchListener base; subclasses must supply onTouch themselves.
 */
package com.pririrex.vipc.Utilities;

import android.view.View;

abstract class TouchListenerBase implements View.OnTouchListener {

}
