package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegistAuth;

/**
 * Makes the buttons and icon sources of the desktop dialogs, and finds the registration authority
 * that uses a certificate profile.
 */
public class ComponentFactory {

  private final RequestContext requestContext;
  private final DaoSettings daoSettings;

  public ComponentFactory(RequestContext requestContext, DaoSettings daoSettings) {
    this.requestContext = requestContext;
    this.daoSettings = daoSettings;
  }

  /** A button of the given width drawn from the image, the selected image when pressed or hovered. */
  public static ImageButton createImageButton(String image, String selectedImage, String text, int width) {
    ImageButton button = new ImageButton(text, image, selectedImage, selectedImage);
    button.setSize(width, button.getPreferredSize().height);
    return button;
  }

  /** A button of the given width without image and text. */
  public static ImageButton createButton(int width) {
    return createImageButton(null, null, null, width);
  }

  /** The icons built into the program. */
  public static IconSource createIconSource() {
    return IconSource.ofClassPath();
  }

  /** The first registration authority that may use the certificate profile, or null. */
  public RegistAuth findRegistAuth(Long certProfileId, Connection connection) throws SQLException, ServiceException {
    RegAuthCrtProf pattern = new RegAuthCrtProf();
    pattern.setAttribute("certProfileId", certProfileId);
    List<RegAuthCrtProf> mappings = new RegAuthProfileMapper(requestContext, daoSettings).findByExample(pattern, connection);
    if (mappings.isEmpty()) {
      return null;
    }
    Long registAuthId = (Long) Entity.convert(mappings.get(0).getAttribute("registrationAuthorityId"), Long.class);
    return new RegistAuthDao(requestContext, daoSettings).findById(registAuthId, connection);
  }
}
