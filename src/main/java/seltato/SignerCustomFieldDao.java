package seltato;

public class SignerCustomFieldDao {
}
