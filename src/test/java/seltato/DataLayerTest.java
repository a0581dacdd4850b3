/*
 * Drives DataTypeHandler against its own test database: the full store, find, update and delete
 * cycle, conditions built with Entity's LIKE, IN and NOT_IN, ordering, update by example,
 * null-field matching, and the guard against a delete with no conditions. The last test checks
 * SecSignID validation without a database.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import welroren.bo.BoErrorType;
import welroren.bo.DataType;
import welroren.mobile.bo.SecSignID;

/**
 * The data layer against a database of its own: a DAO storing, finding, updating and
 * deleting an entity, the search patterns the DAOs build, and the entities' validation.
 */
class DataLayerTest {

    @RegisterExtension
    static final TestDatabase db = new TestDatabase();

    @Test
    void daoStoresFindsUpdatesAndDeletesAnEntity() throws Exception {
        try (Connection con = db.connect()) {
            DataTypeHandler dao = new DataTypeHandler(null, null);
            DataType type = new DataType();
            type.setDataTypeByName("multilinestring");
            type.setDescription("Boolean");
            dao.insert(type, con);

            // The test relies on the insert above getting id 6 in this database.
            DataType found = dao.findById(6L, con);
            assertEquals("Boolean", found.getDescription());

            found.setDescription("Yes/No");
            dao.update(found, con);
            assertEquals("Yes/No", dao.findById(6L, con).getDescription());

            dao.deleteEntity(found, con);
            // After the delete, findById returns null rather than throwing.
            assertNull(dao.findById(6L, con));
        }
    }

    @Test
    void insertTakesTheGeneratedKeyAndPatternsSelectRows() throws Exception {
        try (Connection con = db.connect()) {
            DataTypeHandler dao = new DataTypeHandler(null, null);
            for (String d : new String[] { "alpha", "beta", "gamma" }) {
                DataType t = new DataType();
                t.setDescription(d);
                dao.insert(t, con);
                // insert writes the generated key back into the entity.
                assertNotNull(t.getId());
            }
            DataType like = new DataType();
            // Lower-case "alpha", "beta" and "gamma" all match the upper-case pattern, so matching
            // here ignores case and all three rows come back.
            like.addCondition("description", Entity.LIKE, "%A%");
            like.setOrderBy("description DESC");
            List<DataType> found = dao.findByExample(like, con);
            // The descending order on description gives gamma, beta, alpha.
            assertEquals(Arrays.asList("gamma", "beta", "alpha"), found.stream().map(DataType::getDescription).toList());

            DataType in = new DataType();
            in.addCondition("description", Entity.IN, Arrays.asList("beta", "gamma"));
            assertEquals(2, dao.countByExample(in, con));

            DataType sub = new DataType();
            sub.setDescription("alpha");
            // With only description requested, this example acts as a one-column subquery for
            // NOT_IN; it selects alpha, so the outer search keeps beta and gamma.
            sub.setRequestedFields(new String[] { "description" });
            DataType notIn = new DataType();
            notIn.addCondition("description", Entity.NOT_IN, sub);
            assertEquals(2, dao.findByExample(notIn, con).size());

            DataType values = new DataType();
            values.setNullFields(new String[] { "description" });
            DataType match = new DataType();
            match.setDescription("beta");
            // The first example gives the new values and the second the match: description is set
            // to NULL only on the beta row, and the returned row count is 1.
            assertEquals(1, dao.update(values, match, con));
            DataType isNull = new DataType();
            // Null fields in an example match rows where the column IS NULL, so only the former
            // beta row counts.
            isNull.setNullFields(new String[] { "description" });
            assertEquals(1, dao.countByExample(isNull, con));

            // An example with no conditions is refused with ServiceException, and findAll still
            // sees all three rows afterwards.
            assertThrows(ServiceException.class, () -> dao.delete(new DataType(), con));
            assertEquals(3, dao.findAll(con).size());
        }
    }

    @Test
    void validateRefusesAMissingAndATooLongField() {
        SecSignID id = new SecSignID();
        // A new SecSignID has no user name, which fails as REQUIRED.
        FieldValidationException missing = assertThrows(FieldValidationException.class, id::validate);
        assertEquals(BoErrorType.REQUIRED, missing.getErrorCode());

        id.setUserName("x".repeat(101));
        FieldValidationException tooLong = assertThrows(FieldValidationException.class, id::validate);
        assertEquals(BoErrorType.TOO_LONG, tooLong.getErrorCode());
        // The limit is 100, so 101 characters fail as TOO_LONG, and the error text names the
        // limit.
        assertTrue(tooLong.getErrorText().contains("100"));
    }
}
