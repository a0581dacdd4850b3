/*
 * Stores and lays out filled form instances, whose values live as one JSON text on the row. A form
 * definition is a JSON object with a formId, a title and a list of fields. It picks which entry of
 * a filled-forms map belongs to an instance, and it sets the order and labels the fields are shown
 * with. render turns an instance into a FormRendering, and the static toPdf prints that rendering,
 * so a PDF comes from calling the two in that order.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

/**
 * Filled-in form instances.
 */
public class FormInstanceDao extends AbstractDao<FormInstance> {

	public FormInstanceDao(RequestContext requestContext, DaoSettings daoSettings) {
		super(requestContext, daoSettings);
	}

	@Override
	protected FormInstance create() {
		return new FormInstance();
	}

	/**
	 * The form instances attached to a workflow portfolio step.
	 */
	public List<FormInstance> getByStep(Long portfolioStepId, Connection connection) throws ServiceException, SQLException {
		// Link rows tie a portfolio step to instance IDs; each linked instance is loaded by ID,
		// and any that is no longer found is skipped.
		FormWorkflPfStep example = new FormWorkflPfStep();
		example.setPortfolioStepId(portfolioStepId);
		List<FormInstance> instances = new ArrayList<>();
		for (FormWorkflPfStep link : new FormWorkflPfStepDao(this.requestContext, this.settings).findByExample(example, connection)) {
			FormInstance instance = findById(link.getFormInstanceId(), connection);
			if (instance != null) {
				instances.add(instance);
			}
		}
		return instances;
	}

	/**
	 * Stores a new instance of the form that the definition names ("formId"), filled with the
	 * values that filledForms gives under the form ID.
	 */
	public FormInstance createFromDefinition(String definition, Map<String, Object> filledForms, Connection connection)
		throws ServiceException, SQLException {
		FormInstance instance = new FormInstance();
		// The definition is read only for its formId; the filled values come from filledForms
		// under that ID as text, so form 12 takes the map at key "12".
		instance.setFormId(MapUtils.getLong(parseDefinition(definition).toMap(), "formId"));
		instance.setFormValues(JsonUtil.toJson(valuesOf(instance.getFormId(), filledForms)));
		insertInstance(instance, connection);
		return instance;
	}

	/** Fills the given instance of the form that the definition names with the values that filledForms gives for it. */
	public FormInstance createFromDefinition(String definition, Map<String, Object> filledForms, FormInstance instance, Connection connection)
		throws ServiceException, SQLException {
		Map<String, Object> values = valuesOf(MapUtils.getLong(parseDefinition(definition).toMap(), "formId"), filledForms);
		// With no values for the form, the row is left untouched and the instance is returned as
		// given.
		if (!values.isEmpty()) {
			setValues(instance, values, connection);
		}
		return instance;
	}

	/** Stores a copy of the instance, with its form and values. */
	public FormInstance copyInstance(Long instanceId, Connection connection) throws ServiceException, SQLException {
		FormInstance original = findById(instanceId, connection);
		if (original == null) {
			// The copy takes the form ID and the same JSON value text, without parsing it again.
			throw new ServiceException("Found no form instance with ID " + instanceId);
		}
		FormInstance copy = new FormInstance();
		copy.setFormId(original.getFormId());
		copy.setFormValues(original.getFormValues());
		insertInstance(copy, connection);
		return copy;
	}

	/** Stores the values as those of the instance. */
	public void setValues(FormInstance instance, Map<String, Object> values, Connection connection) throws ServiceException, SQLException {
		// The update object carries only formValues, and the match object carries only the
		// instance ID.
		FormInstance update = new FormInstance();
		update.setFormValues(JsonUtil.toJson(values));
		FormInstance match = new FormInstance();
		match.setId(instance.getId());
		try {
			update(update, match, connection);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot store the values of form instance " + instance.getId() + ": " + e.getMessage(), e);
		}
		// Mirrors the stored JSON into the caller's object, so it matches the row without a
		// reload.
		instance.setFormValues(update.getFormValues());
	}

	/**
	 * Lays out the instance: the fields of its form's definition in order, each with its value;
	 * without a definition, its values by name. The handler, locale and participant settings
	 * belong to the caller's request.
	 */
	public FormRendering render(FormInstance instance, RestRequestHandler2 handler, Locale locale, FormService formService,
		FormParticipantSettingService participantSettings, Connection connection) throws ServiceException, SQLException {
		// Stored values are parsed with the same JSON reader as definitions, so bad value text
		// also fails as a ServiceException.
		Map<String, Object> values = instance.getFormValues() == null ? new LinkedHashMap<>() : parseDefinition(instance.getFormValues()).toMap();
		String definition = formService == null ? null : formService.getDefinition(instance.getFormId(), connection);
		// Without a form service or a definition, the values are listed under their own names, in
		// map order, with no type, so no date conversion happens later.
		if (definition == null) {
			FormRendering rendering = new FormRendering(instance.getId(), "Form " + instance.getFormId());
			values.forEach((name, value) -> rendering.addField(name, String.valueOf(value), null));
			return rendering;
		}
		JsonObject form = parseDefinition(definition);
		FormRendering rendering = new FormRendering(instance.getId(), form.getString("title"));
		for (Map<String, Object> field : MapUtils.getMapList(form.toMap(), "fields")) {
			String name = MapUtils.getString(field, "name");
			String label = MapUtils.getString(field, "label");
			// A field with no stored value shows as empty text, and a label, where given, replaces
			// the name.
			Object value = values.get(name);
			String text = value == null ? "" : String.valueOf(value);
			rendering.addField(label != null ? label : name, text, MapUtils.getString(field, "type"));
		}
		return rendering;
	}

	/** The rendering as a PDF: its title, then each field as "label: value", a line each, on A4 pages. Dates read yyyy-MM-dd and print dd.MM.yyyy. */
	public static ByteArrayOutputStream toPdf(FormRendering rendering) throws IOException, ParseException, PdfException {
		if (rendering.getFields().isEmpty()) {
			throw new PdfException("Form instance " + rendering.getInstanceId() + " has no fields to print.");
		}
		List<String> lines = new ArrayList<>();
		for (String[] field : rendering.getFields()) {
			String value = field[1];
			// Only non-empty date fields are reformatted; a value that does not start with a
			// yyyy-MM-dd date throws ParseException.
			if ("date".equals(field[2]) && !value.isEmpty()) {
				value = new SimpleDateFormat("dd.MM.yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(value));
			}
			lines.add(field[0] + ": " + value);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (PDDocument document = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			int line = 0;
			// Each pass writes one page. The title and a blank line open only the first page, and
			// at most 40 field lines follow, so 95 lines fill pages of 40, 40 and 15.
			while (line < lines.size() || line == 0) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream text = new PDPageContentStream(document, page)) {
					text.beginText();
					text.setFont(font, 11);
					text.setLeading(16);
					text.newLineAtOffset(50, page.getMediaBox().getHeight() - 60);
					if (line == 0 && rendering.getTitle() != null) {
						text.showText(printable(rendering.getTitle()));
						text.newLine();
						text.newLine();
					}
					for (int n = 0; n < 40 && line < lines.size(); n++, line++) {
						text.showText(printable(lines.get(line)));
						text.newLine();
					}
					text.endText();
				}
				if (lines.isEmpty()) {
					break;
				}
			}
			document.save(out);
		}
		return out;
	}

	/** The text without the characters that the standard font cannot show. */
	private static String printable(String text) {
		// Each character outside printable ASCII and the 0xA0 to 0xFF range becomes '?', so a tab
		// or a euro sign prints as '?'.
		return text.replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?");
	}

	private static JsonObject parseDefinition(String json) throws ServiceException {
		try {
			return JsonParser.parse(json);
		} catch (JsonParseException e) {
			throw new ServiceException("Cannot read the form data: " + e.getMessage(), e);
		}
	}

	private static Map<String, Object> valuesOf(Long formId, Map<String, Object> filledForms) {
		// The form ID is looked up as text; a missing filledForms map or a missing entry gives an
		// empty map rather than null.
		Map<String, Object> values = filledForms == null ? null : MapUtils.getMap(filledForms, String.valueOf(formId));
		return values == null ? new LinkedHashMap<>() : values;
	}

	private void insertInstance(FormInstance instance, Connection connection) throws ServiceException, SQLException {
		try {
			// Validation failures are rewrapped, so both create paths and copyInstance throw only
			// ServiceException or SQLException.
			insert(instance, connection);
		} catch (FieldValidationException e) {
			throw new ServiceException("Cannot store a form instance: " + e.getMessage(), e);
		}
	}
}
