/*
 * Binder tied to one MonitorService. onTransact hands every call straight to Binder's default
 * handling, so it defines no transaction codes of its own.
 */
package unnamed;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import net.ixletro.android.taskercupcake.MonitorService;

public class ServiceBinder extends Binder
{
	final MonitorService service;
	
	public ServiceBinder(MonitorService monitorService)
	{
		service = monitorService;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		return super.onTransact(code, data, reply, flags);
	}
}
