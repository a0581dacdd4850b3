/*
 * Deletes every mobile device of the given secSignId whose device hash matches the hex string
 * supplied at construction. The devices are looked up first, and if none match the action fails
 * instead of doing nothing.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.SecSignID;

public class DeleteMobileDeviceByHashAction implements TwoFactorAction {
	private String deviceHash;

	public DeleteMobileDeviceByHashAction(String deviceHash) {
		this.deviceHash = deviceHash;
	}
	
	@Override
	public String getDescription() {
		return "Delete Mobile Device by Hash";
	}

	@Override
	public void execute(SecSignID secSignId, RequestContext rc, SecPkiService secPki, Connection conn)
			throws SeltaToException {
		//
		// Find the devices with this hash
		//
		MobileDeviceDao mdd = new MobileDeviceDao(rc, null);
		List<MobileDevice> md;
		try {
			// The hex string is decoded to bytes before the lookup. A SeltaToException from the
			// lookup is logged and replaced by a generic one with code 10.
			md = mdd.findByDeviceHash(secSignId.getId(), HexEncoder.decode(deviceHash), conn);
		} catch (SeltaToException e1) {
			Log.error(e1);
			throw new SeltaToException("Can't check device hash", 10);
		}
		
		// An empty result is treated as an error, so a hash that matches no device is reported to
		// the caller rather than ignored.
		if (md.isEmpty()) {
			throw new SeltaToException("There are no mobile devices to delete with the DeviceHash " + deviceHash, 10);
		}
		
		//
		// Delete MobileDevices
		//
		Log.info("Deleting " + md.size() + " MobileDevices with deviceHash " + deviceHash + " of SecSign ID " + secSignId.getUserName());
		for (MobileDevice mobileDevice : md) {
			Log.info("Deleting Mobile Device with ID=" + mobileDevice.getId() + " DateCreated=" + mobileDevice.getDateCreated() + " Type=" + MobileDeviceType.getName(mobileDevice.getType().intValue()) + " DeviceIndex=" + mobileDevice.getDeviceIndex() + " DeviceName=" + mobileDevice.getDeviceName() + " KeyID=" + mobileDevice.getKeyId() + " DeviceModel=" + mobileDevice.getDeviceModel() + " OSVersion=" + mobileDevice.getOsVersion() + " AppBuild=" + mobileDevice.getAppBuild() + " CreatedByApp=" + mobileDevice.getCreatedByApp());
			// Devices are deleted one by one, and the first failure stops the loop; this method
			// does not undo the deletions already issued on conn.
			try {
				mdd.deleteById(mobileDevice.getId(), conn);
			} catch (ServiceException | SQLException e) {
				Log.error(e);
				throw new SeltaToException("Can't delete MobileDevice with id " + mobileDevice.getId(), 10);
			}
		}
	}
}
