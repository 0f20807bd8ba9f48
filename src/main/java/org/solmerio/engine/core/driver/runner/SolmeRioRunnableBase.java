package org.solmerio.engine.core.driver.runner;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.solmerio.engine.core.bundle.BundleLoader;
import org.solmerio.engine.core.driver.DriverUtils;
import org.solmerio.lib.commons.options.CommandLineBase;

/**
 * Base class of programs started from the command line (e.g. the server): the options are set by
 * the methods annotated with {@link org.solmerio.lib.commons.options.Option}, then logging is set
 * up and {@link #doRun()} is called.
 * <p>
 * A program is started with <code>java ... SolmeRioRunnableBase &lt;class name&gt; [options]</code>.
 */
public abstract class SolmeRioRunnableBase extends CommandLineBase<RuntimeException> {

	/** Initializes logging, loads the bundles and runs the program. */
	@Override
	protected final void run() {
		DriverUtils.initLogger();
		BundleLoader.loadBundles();
		doRun();
	}

	/** Does the work of the program. */
	protected abstract void doRun();

	/**
	 * Starts the program whose class (a subclass with public no-argument constructor) is named by
	 * the first argument, passing it the other arguments as options.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("Usage: " + SolmeRioRunnableBase.class.getSimpleName() + " <class name> [options]");
			System.exit(1);
			return;
		}
		SolmeRioRunnableBase runnable;
		try {
			runnable = Class.forName(args[0]).asSubclass(SolmeRioRunnableBase.class).getConstructor().newInstance();
		} catch (ClassNotFoundException | ClassCastException | NoSuchMethodException | InstantiationException
				| IllegalAccessException | InvocationTargetException e) {
			System.err.println("Cannot start " + args[0] + ": " + e);
			System.exit(1);
			return;
		}
		runnable.initFromCommandLine(Arrays.copyOfRange(args, 1, args.length));
		runnable.run();
	}
}
