package seltato;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

/**
 * A remote signature provider as the identity verification shows it to a user: the provider, the
 * user's accounts at providers of its type, each with the identity state the provider reported,
 * and the user's profile.
 */
public class UserRemSigProvEntry {

	private final RemoteSigProv provider;
	private final IdProfile profile;
	private final Map<RemSigProvAccnt, Map<String, Object>> accountStates = new LinkedHashMap<>();

	public UserRemSigProvEntry(RemoteSigProv provider, List<RemSigProvAccnt> accounts, IdProfile profile) {
		this.provider = provider;
		this.profile = profile;
		for (RemSigProvAccnt account : accounts) {
			accountStates.put(account, null);
		}
	}

	/** One entry for each provider, with those of the accounts whose provider type is the provider's. */
	public static List<UserRemSigProvEntry> buildEntries(List<RemoteSigProv> providers, List<RemSigProvAccnt> accounts, IdProfile profile) {
		List<UserRemSigProvEntry> entries = new ArrayList<>(providers.size());
		for (RemoteSigProv provider : providers) {
			List<RemSigProvAccnt> own = new ArrayList<>();
			for (RemSigProvAccnt account : accounts) {
				if (Objects.equals(account.getProviderType(), provider.getType())) {
					own.add(account);
				}
			}
			entries.add(new UserRemSigProvEntry(provider, own, profile));
		}
		return entries;
	}

	public RemoteSigProv getProvider() {
		return provider;
	}

	public IdProfile getProfile() {
		return profile;
	}

	public List<RemSigProvAccnt> getAccounts() {
		return new ArrayList<>(accountStates.keySet());
	}

	public void putAccountState(RemSigProvAccnt account, Map<String, Object> state) {
		accountStates.put(account, state);
	}

	/** The accounts with their identity states (null where none was reported). */
	public List<CipherParams<RemSigProvAccnt, Map<String, Object>>> getAccountEntries() {
		List<CipherParams<RemSigProvAccnt, Map<String, Object>>> entries = new ArrayList<>();
		for (Map.Entry<RemSigProvAccnt, Map<String, Object>> entry : accountStates.entrySet()) {
			entries.add(CipherParams.of(entry.getKey(), entry.getValue()));
		}
		return entries;
	}
}
