/*
 * Holds an organisation's signature annotation settings as an entity; its seven declared
 * attributes cover enabling, sign type, an optional workflow context, size and signer icon. A
 * separate set of one-letter setters sends values through three private helpers into the base
 * class's setAttribute. Their keys are built from the letter, and none of those keys appears in
 * attributeNames.
 */
package welroren.bo;

import java.awt.Color;

import seltato.Entity;

/**
 * The look of the annotation of a signature of one type in an organization: its size, the signer
 * icon and the workflow context it is limited to. The settings set through the one-letter members
 * are held in memory only; they are not stored.
 */
public class SigAnnotation extends Entity
{
	private static final long serialVersionUID = 20240101001L;

	private Long orgId;
	private Boolean enabled;
	private Integer signTypeId;
	private Long workflowContextId;
	private Integer width;
	private Integer height;
	private byte[] signerIcon;

	private static final String[] attributeNames = { "orgId", "enabled", "signTypeId", "workflowContextId", "width", "height", "signerIcon" };

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId() { return orgId; }
	public void setOrgId(Long orgId) { this.orgId = orgId; }
	/**
	 * Takes a primitive boolean and boxes it into the field, so this setter cannot set enabled
	 * back to null; setSignTypeId, setWidth and setHeight work the same way.
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public Integer getSignTypeId() { return signTypeId; }
	public void setSignTypeId(int signTypeId) { this.signTypeId = signTypeId; }
	public void setWorkflowContextId(Long workflowContextId) { this.workflowContextId = workflowContextId; }
	/** The workflow context the annotation is limited to, or null for every context. */
	public Long getContextFilter() { return workflowContextId; }
	public Integer getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public Integer getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public void setSignerIcon(byte[] signerIcon) { this.signerIcon = signerIcon; }

	/**
	 * Stores a boolean under the bare letter; for example, a(true) sets attribute "a".
	 */
	private void flag(String name, boolean value) { setAttribute(name, value); }
	/**
	 * Appends Number to the key, so b(5) sets "bNumber" and leaves the flag that b(true) stores
	 * under "b" untouched.
	 */
	private void number(String name, Integer value) { setAttribute(name + "Number", value); }
	/**
	 * Appends Color to the key, so d(Color.RED) sets "dColor", kept apart from the flag that
	 * d(true) sets under "d".
	 */
	private void color(String name, Color value) { setAttribute(name + "Color", value); }

	public void a(boolean v) { flag("a", v); }
	/**
	 * A byte array goes under the letter plus Bytes, so a(new byte[0]) writes "aBytes" and never
	 * clashes with the flag "a".
	 */
	public void a(byte[] v) { setAttribute("aBytes", v); }
	public void b(boolean v) { flag("b", v); }
	public void b(int v) { number("b", v); }
	public void c(boolean v) { flag("c", v); }
	public void d(boolean v) { flag("d", v); }
	public void d(Color v) { color("d", v); }
	public void e(boolean v) { flag("e", v); }
	public void e(int v) { number("e", v); }
	public void f(boolean v) { flag("f", v); }
	public void f(int v) { number("f", v); }
	public void g(boolean v) { flag("g", v); }
	public void g(int v) { number("g", v); }
	public void h(boolean v) { flag("h", v); }
	public void h(int v) { number("h", v); }
	public void i(boolean v) { flag("i", v); }
	public void i(int v) { number("i", v); }
	public void j(boolean v) { flag("j", v); }
	public void j(int v) { number("j", v); }
	public void k(boolean v) { flag("k", v); }
	public void k(int v) { number("k", v); }
	public void l(boolean v) { flag("l", v); }
	public void l(int v) { number("l", v); }
	public void m(boolean v) { flag("m", v); }
	public void m(int v) { number("m", v); }
	public void n(boolean v) { flag("n", v); }
	public void n(int v) { number("n", v); }
	public void o(boolean v) { flag("o", v); }
	public void o(int v) { number("o", v); }
	public void p(boolean v) { flag("p", v); }
	public void p(int v) { number("p", v); }
	public void q(boolean v) { flag("q", v); }
	/**
	 * The only number setter that takes Integer rather than int, so q(null) passes null on to
	 * setAttribute as "qNumber".
	 */
	public void q(Integer v) { number("q", v); }
	public void q(Color v) { color("q", v); }
	public void r(boolean v) { flag("r", v); }
	public void r(Color v) { color("r", v); }
	public void s(boolean v) { flag("s", v); }
	public void t(boolean v) { flag("t", v); }
	public void u(boolean v) { flag("u", v); }
	public void v(boolean v) { flag("v", v); }
	public void w(boolean v) { flag("w", v); }
	public void x(boolean v) { flag("x", v); }
	public void y(boolean v) { flag("y", v); }
	public void z(boolean v) { flag("z", v); }
	public void aa(boolean v) { flag("aa", v); }
	public void ab(boolean v) { flag("ab", v); }
}
