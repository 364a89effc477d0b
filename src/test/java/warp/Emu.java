/*
 * Boots the warp.app MIDlet in a headless MicroEmulator with in-memory record storage and returns
 * once its canvas is current. Tests then read private fields by reflection and poll conditions
 * every 20 ms until a deadline.
 */
package warp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

//MicroEmulator(headless)でMIDletを起動し、中を覗くための補助
final class Emu
{
	static GameCanvas start() throws Exception
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "warp.app" });
		waitFor(() -> current() == app.gameCanvas, 3000);
		return app.gameCanvas;
	}

	static Displayable current()
	{
		return Display.getDisplay(app.midlet).getCurrent();
	}

	static Object field(Object o, String name)
	{
		try
		{
			// getDeclaredField searches only the object's own class, so a field declared in a
			// superclass is not found and surfaces as a RuntimeException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		}
		catch(ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static Command command(GameCanvas gc, String name)
	{
		return (Command) field(gc, name);
	}

	static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(!cond.getAsBoolean())
		{
			// The deadline is checked only while the condition is false, so a condition that
			// becomes true late still returns true.
			if(System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
		return true;
	}
}
