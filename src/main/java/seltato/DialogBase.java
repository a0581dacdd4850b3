package seltato;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the views of a module by their ids; a view is created once and then kept, with its
 * state, for the next look-up.
 */
public abstract class DialogBase
{
	private final Map<String, Dialog> views = new HashMap<>();

	private AdminApplication application;

	/** The application whose views the module creates. */
	public AdminApplication getApplication()
	{
		return application;
	}

	public void setApplication(AdminApplication application)
	{
		this.application = application;
	}

	/** The client of the application's SecPKI API. */
	public SecPKIApi getApiClient()
	{
		return application.getSecPKIApi();
	}

	/** The text of the id with its variable {0} filled. */
	public static String formatText(int id, String value)
	{
		return ButtonTexts.formatText(id, value);
	}

	public static String format(int id, String value)
	{
		return ButtonTexts.format(id, value);
	}

	public abstract void initialize();

	/**
	 * @return the new view, or null if the id is not one of this module
	 */
	public abstract Dialog createDialog(String id);

	public synchronized Dialog lookup(String id)
	{
		Dialog view = views.get(id);
		if (view == null && id != null)
		{
			view = createDialog(id);
			if (view != null)
			{
				views.put(id, view);
			}
		}
		return view;
	}
}
