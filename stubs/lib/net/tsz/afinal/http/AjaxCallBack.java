// Stand-in for afinal's AjaxCallBack (not served by any registry reachable here): the result hooks of
// FinalHttp, called on the main thread; both do nothing unless overridden.
package net.tsz.afinal.http;

public class AjaxCallBack<T> {

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
