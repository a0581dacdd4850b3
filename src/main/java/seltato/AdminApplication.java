package seltato;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import welroren.bo.Org;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * The desktop admin application of an organisation: its pages send their requests to the SecPKI
 * API of the server (serialized objects over HTTP) for the organisation's short name.
 * Start: java -cp target/classes seltato.AdminApplication http://127.0.0.1:8443/SecPKIApi ORG
 */
public class AdminApplication
{
	private final SecPKIApiIntern apiClient;
	private final Org organization = new Org();
	private final SecPKIApi secPKIApi;
	/** The part of the window that shows the current view: an admin dialog or the PIN settings page. */
	private final JPanel view = new JPanel(new BorderLayout());
	private final URL apiUrl;
	/** The window's top line: the server's API and the current org. */
	final JLabel topLine = new JLabel();
	/** The PIN settings page, built for the current org. */
	private ConfigPage pinSettingsPage;

	public AdminApplication(URL apiUrl, String orgShortName)
	{
		this.apiUrl = apiUrl;
		apiClient = new SecPKIApiIntern(apiUrl, 60000);
		organization.setShortName(orgShortName);
		secPKIApi = new SecPKIApi(apiClient, organization);
		setOrg(organization);
	}

	/**
	 * Makes the org the current one, on which the requests act: the top line names it, and the PIN
	 * settings page is built anew for it, as on a fresh start.
	 */
	public void setOrg(Org org)
	{
		secPKIApi.setOrganization(org);
		topLine.setText("SecPKI " + apiUrl + ", Mandant " + org.getShortName());
		pinSettingsPage = null;
	}

	/**
	 * Shows the PIN settings page of the current org; its OK and its confirmed cancel return to the
	 * main page (PKIMainInfoPage): the main menu of the admin dialogs.
	 */
	public ConfigPage showPinSettings(Dialog mainMenu)
	{
		if (pinSettingsPage == null)
		{
			ApplicationContext context = new ApplicationContext(this);
			pinSettingsPage = new ConfigPage();
			context.addPage("ConfigPage", pinSettingsPage);
			context.addPage("PKIMainInfoPage", new PageBase()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public void activate()
				{
					showDialog(mainMenu);
				}
			});
		}
		pinSettingsPage.getPageContext().showPage("ConfigPage");
		showView(pinSettingsPage.getPageContext().getPagePanel());
		return pinSettingsPage;
	}

	public SecPKIApi getSecPKIApi()
	{
		return secPKIApi;
	}

	/** Logs the error and, where there is a display and show is set, shows it in a message box. */
	public void showError(int code, String message, boolean show)
	{
		Log.error("SecPKI admin error " + code + ": " + message);
		if (show && !GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(null, message + " (" + code + ")", "SecPKI Administration", JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the view of the admin dialogs in the application's window, its data read anew. */
	public void showDialog(Dialog dialog)
	{
		dialog.activate();
		showView(dialog);
	}

	private void showView(JComponent component)
	{
		view.removeAll();
		view.add(component, BorderLayout.CENTER);
		view.revalidate();
		view.repaint();
	}

	/** Opens the main menu of the admin dialogs of the controller. */
	public AdminMainMenuDialog openDialog(AdminDialogController controller)
	{
		AdminMainMenuDialog dialog = new AdminMainMenuDialog();
		dialog.setController(controller);
		dialog.initDialog();
		dialog.setTitle("SecPKI Administration");
		return dialog;
	}

	public OrgInfoResponse requestOrgInfo(OrgInfoRequest request)
	{
		return send(request, OrgInfoResponse.class);
	}

	public UserIdResponse readUserId(int userId, boolean withCertificates, boolean withGroups, boolean withPersonData,
			boolean withAttributes, boolean withStatus) throws SecPKIApiException
	{
		UserIdRequest request = new UserIdRequest();
		request.setUserId(userId);
		request.setWithCertificates(withCertificates);
		request.setWithGroups(withGroups);
		request.setWithPersonData(withPersonData);
		request.setWithAttributes(withAttributes);
		request.setWithStatus(withStatus);
		return (UserIdResponse) SecPKIApiIntern.getResponseStatic(secPKIApi.sendRequest(request, false), new UserIdResponse());
	}

	public SecPKIApiIntern getApiClient()
	{
		return apiClient;
	}

	public Org getOrganization()
	{
		return organization;
	}

	/**
	 * Sends the request for the organisation; a failure to reach the server is answered with the
	 * request's error response, an answer of another type with null.
	 */
	private <T extends SecPKIResponse> T send(SecPKIRequest request, Class<T> type)
	{
		SecPKIResponse response;
		try
		{
			response = secPKIApi.sendRequest(request, false);
		}
		catch (SecPKIApiException e)
		{
			Log.error(e);
			response = request.getErrorResponse(e.getStatus(), e.getMessage());
		}
		return type.isInstance(response) ? type.cast(response) : null;
	}

	public GetPinTanAdminResponse readPinTanAdmin()
	{
		return send(new GetPinTanAdminRequest(), GetPinTanAdminResponse.class);
	}

	public WritePinTanAdminResponse writePinTanAdmin(PinTanAdmin admin)
	{
		WritePinTanAdminRequest request = new WritePinTanAdminRequest();
		request.setPinTanAdmin(admin);
		return send(request, WritePinTanAdminResponse.class);
	}

	/** Opens the window with the main menu of the admin dialogs; the PIN settings page is a button away. */
	public static void main(String[] args) throws Exception
	{
		AdminApplication application = new AdminApplication(new URL(args[0]), args[1]);
		SwingUtilities.invokeAndWait(() -> {
			AdminDialogController controller = new AdminDialogController();
			controller.setApplication(application);
			controller.initialize();
			JButton mainMenu = new JButton("Hauptmenü");
			mainMenu.addActionListener(e -> application.showDialog(controller.lookup("AdminMainMenu")));
			JButton pinSettings = new JButton("PIN-Stammdaten");
			pinSettings.addActionListener(e -> application.showPinSettings(controller.lookup("AdminMainMenu")));
			JPanel menu = new JPanel();
			menu.add(mainMenu);
			menu.add(pinSettings);
			menu.add(application.topLine);
			JFrame frame = new JFrame("SecPKI Administration");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.getContentPane().add(menu, BorderLayout.NORTH);
			frame.getContentPane().add(application.view, BorderLayout.CENTER);
			frame.setSize(720, 600);
			application.showDialog(controller.lookup("AdminMainMenu"));
			frame.setVisible(true);
		});
	}
}
