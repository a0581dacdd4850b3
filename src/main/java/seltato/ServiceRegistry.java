package seltato;

/**
 * What the desktop program's parts find through the context: the registry of its views.
 */
public class ServiceRegistry
{
	private final DialogBase viewRegistry;

	public ServiceRegistry(DialogBase viewRegistry)
	{
		this.viewRegistry = viewRegistry;
	}

	public DialogBase getViewRegistry()
	{
		return viewRegistry;
	}
}
