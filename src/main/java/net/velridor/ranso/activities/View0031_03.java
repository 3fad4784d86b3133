/*
 * Uses View0031_02's purchase dialog unchanged, with the view0031_03 layout.
 */
package net.velridor.ranso.activities;

import net.velridor.ranso.R;

/**
 * プログラムパックの購入ポップアップ(処理はView0031_02と同じ)
 */
public class View0031_03 extends View0031_02 {
	@Override
	protected int getLayoutId() {
		return R.layout.view0031_03;
	}
}
