/*
 * Gives the asdivinedios game the alphadiagenesis2 news popup unchanged, under its own package and
 * class name.
 */
package syronor.execreate.asdivinedios;

import android.app.Activity;

/**
 * This game's news popup is the one of syronor.execreate.alphadiagenesis2.
 */
public class syronorAdvPop extends syronor.execreate.alphadiagenesis2.syronorAdvPop {
	public syronorAdvPop(Activity activity, String la) {
		super(activity, la);
	}
}
