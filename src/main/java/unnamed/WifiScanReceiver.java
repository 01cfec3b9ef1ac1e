/*
 * Handles wifi scan broadcasts. It reads the latest results from the WifiManager, records each
 * access point by BSSID with the time it was seen, and then asks the service to re-check its match
 * states. Empty results are only logged, and earlier entries and the results time are left as they
 * were.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import net.ixletro.android.taskercupcake.MonitorService;

public class WifiScanReceiver extends BroadcastReceiver
{

    final MonitorService service;
	
	public WifiScanReceiver(MonitorService monitorService)
	{
		super();
		service = monitorService;
	}

	@Override
	public void onReceive(Context c, Intent intent)
	{
		long now = System.currentTimeMillis();
		
		MonitorService.beginWifiScan(service);
		
		WifiManager wm = MonitorService.getWifiManager(service);
		
		List<ScanResult> srl = wm.getScanResults();
		if (TaskerUtils.isListEmpty(srl))
			TaskerLog.debug("M", "got empty scan results after : " + (now - MonitorService.getScanStartTime(service)) + "ms");
		else
		{
			TaskerLog.debug("M", "got scan results after : " + (now - MonitorService.getScanStartTime(service)) + "ms");
			MonitorService.setScanResultsTime(service, now);

			for (ScanResult sr : srl)
			{
				TaskerLog.debug("M", "new result for " + sr.BSSID + " / " + sr.SSID);
				
				// Entries are keyed by BSSID, so seeing an access point again overwrites its older
				// result and time. Access points missing from this scan keep their old entries.
				MonitorService.getWifiScanResults().put(sr.BSSID, sr);
				MonitorService.getWifiSeenTimes().put(sr.BSSID, now);
			}
		}
		
		// Runs whether or not results arrived.
		MonitorService.checkMatchStates(service, 170, true);
		
	}
}
