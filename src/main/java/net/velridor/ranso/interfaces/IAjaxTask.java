/*
 * Callback pair: Success gets the JSON result, Error gets no details.
 */
package net.velridor.ranso.interfaces;

import org.json.JSONObject;

public interface IAjaxTask {
	public void Success(JSONObject json);
	public void Error();
}
