/*
 * Runs once: it cancels itself first so it does not repeat, then finishes the proxy, passing the
 * string "timer".
 */
package unnamed;

import java.util.TimerTask;

import net.ixletro.android.taskercupcake.ProxyTransparent;

/**
 * Finishes the transparent proxy when its delay is up.
 */
public class TimerExpiryTask extends TimerTask
{
	final ProxyTransparent proxy;

	public TimerExpiryTask(ProxyTransparent pt)
	{
		this.proxy = pt;
	}

	@Override
	public void run()
	{
		cancel();
		ProxyTransparent.finishWith(proxy, "timer");
	}
}
