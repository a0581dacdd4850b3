package seltato;

import java.sql.Connection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import welroren.workflow.bo.DataProcess;

/**
 * The data processes that are defined, by name, as the DataProcess table holds them: a name that is
 * not defined there is granted to no one. The names are read once and again after reload().
 */
public class DataProcessPrefixes {

	private final RequestContext context;
	private volatile Set<String> names;

	public DataProcessPrefixes(RequestContext context) {
		this.context = context;
	}

	/** The defined data processes whose names start with the prefix followed by a dot. */
	public static String[] getDataProcesses(String prefix) {
		return RequestContext.getInstance().permissions().names().stream().filter(n -> n.startsWith(prefix + "."))
				.toArray(String[]::new);
	}

	/** Whether a data process of the name (or, with prefix, one under it) is defined. */
	public boolean isDefined(String name, boolean prefix, boolean ignoreCase) {
		for (String defined : names()) {
			String n = ignoreCase ? name.toLowerCase(Locale.ROOT) : name;
			String d = ignoreCase ? defined.toLowerCase(Locale.ROOT) : defined;
			if (d.equals(n) || prefix && d.startsWith(n + "."))
				return true;
		}
		return false;
	}

	/** Reads the names again on their next use. */
	public void reload() {
		names = null;
	}

	private Set<String> names() {
		Set<String> loaded = names;
		if (loaded != null)
			return loaded;
		loaded = new TreeSet<>();
		Connection con = null;
		try {
			con = context.getConnection();
			for (DataProcess p : new DataProcessLoader(context, null).findAll(con))
				if (p.getProcessName() != null)
					loaded.add(p.getProcessName());
			context.commit(con);
			names = loaded;
		} catch (Exception e) {
			Log.error(e, "Cannot read the data processes: " + e.getMessage());
			context.rollback(con, e);
		} finally {
			context.release(con);
		}
		return loaded;
	}
}
