package com.gallavio.client.source.family;

import com.gallavio.client.source.family.FamilyModel.FamilyModelMetadata;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.SQLTable;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Provides access to FamilyMetadata table
 */
public class FamilyModelMetadatas{

    private static final String TAG_LOG = FamilyModelMetadatas.class.getSimpleName();
    public static final String FAMILY_ID = "family_id";
    public static final String FAMILY_NAME = "family_name";

    private static final String[] COL_NAMES = new String[] {
        FAMILY_ID, FAMILY_NAME
    };

    // family_id is a long column, family_name a string column
    private static final int[] COL_TYPES = new int[] {
        1, 0
    };

    private final SQLTable table;

    public FamilyModelMetadatas() {
        // Column 0, family_id, is the key column, so rows are created with the family id as key.
        table = (SQLTable)PlatformFactory.createTable("family_models_metadata", COL_NAMES, COL_TYPES, 0, false);
    }

    /**
     * Set the new metadata list of the family models list.
     * This method destroys existing metadata and set the new one.
     * @param metadataVector a {@link Vector} of new metadata
     */
    public void setFamilyMetadataList(Vector<FamilyModelMetadata> metadataVector) {
        List<Tuple> tuples = new Vector<Tuple>();
        for (FamilyModelMetadata metadata : metadataVector) {
            tuples.add(metadataToTuple(metadata));
        }
        setMetadataTuples(tuples);
    }

    /**
     * Get a list of saved metadatas
     * @return a {@link Vector} of {@link FamilyModelMetadata} representing the currently saved metadatas
     */
    public Vector<FamilyModelMetadata> getFamilyMetadataList() {
        Vector<FamilyModelMetadata> result = new Vector<FamilyModelMetadata>();
        try { 
			// The query result and the table are always closed; an IOException stops the
			// read and returns the rows read so far.
			table.open();
			QueryResult ticketsQuery = table.query();
			try {
				while (ticketsQuery.hasMoreElements()) {
					Tuple t = ticketsQuery.nextElement();
					result.add(tupleToMetadata(t));
				}
			} finally {
				try {
					ticketsQuery.close();
				} catch (Exception ex) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				table.close();
			} catch (Exception ex) {
			}
		}
		return result;
    }
    
    /**
     * Destroy all of the saved family metadatas
     */
    public void reset() {
        try {

            // Errors are logged and swallowed; close is always attempted, and its own failure is
            // ignored.
            table.open();
            table.reset();
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to reset family model metadata table", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }

    private void setMetadataTuples(List<Tuple> tuples) {
        // reset opens and closes the table itself, so it must run before this method opens it
        // again.
        reset();
        try {
            
            table.open();
            
            Vector<Table.BulkOperation> ops = new Vector<Table.BulkOperation>(tuples.size());
            for (Tuple tuple : tuples) {
                // Operation code 0 inserts each tuple in one bulk call.
                Table.BulkOperation op = table.new BulkOperation(Table.BulkOperation.INSERT, tuple);
                ops.add(op);
            }
            table.bulkOperations(ops);
            
        } catch (Exception ex) {
            Log.error(TAG_LOG, "Failed to set new family metadata", ex);
        } finally {
            try {
                table.close();
            } catch (Exception ex) {
            }
        }
    }    
    
    private FamilyModelMetadata tupleToMetadata(Tuple t) {
        long id = t.getLongField(t.getColIndexOrThrow(FAMILY_ID));
        String name = t.getStringField(t.getColIndexOrThrow(FAMILY_NAME));
        return new FamilyModelMetadata(id, name);
    }

    private Tuple metadataToTuple(FamilyModelMetadata metadata) {
        // The metadata id becomes the row key; only the name is set as a field.
        Tuple result = table.createNewRow(metadata.getId());
        result.setField(result.getColIndexOrThrow(FAMILY_NAME), metadata.getName());
        return result;
    }
}
