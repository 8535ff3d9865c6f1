package obvoLia.access;

import android.util.SparseArray;

import com.dalverix.ncl.NCLDtvType;

import obvoLia.lua.Table;
import obvoLia.lua.event.si.Mosaic;
import obvoLia.lua.event.si.epg.EPG;
import obvoLia.lua.event.si.services.Services;

/**
 * Represents an Access session. Keeps track of pending SI request transactions
 * and provides a wrapper to {@link AccessFactories}.
 */
public class AccessSession extends AccessFactories {
	/**
	 * Represents an SI request or response transaction.
	 */
	private static class Transaction extends Table {
		public enum Field implements Table.Field {
			transactionId,
			luaId,
			fields,
		}

		public Transaction() {
			super(Field.values());
		}
	}

	/**
	 * Holds pending Transactions indexed by their unique transaction ID.
	 */
	private final SparseArray<Table> transactions = new SparseArray<Table>();

	/**
	 * Only the request's "fields" table is kept. A later request with the same id replaces the
	 * pending one.
	 */
	private void pushTransaction(int id, Table event) {
		final Table fields = event.get("fields");
		final Table transaction = new Transaction();
		transaction.set("transactionId", id);
		transaction.set("fields", fields);

		transactions.put(id, transaction);
	}

	/**
	 * The entry is removed on fetch, so each id can be answered once. An unknown or already
	 * answered id yields null.
	 */
	private Table fetchTransaction(int id) {
		final Table transaction = transactions.get(id);
		transactions.delete(id);
		return transaction;
	}

	/**
	 * Appends SI request to pending transactions.
	 */
	public NCLDtvType.TLuaSIEventParam newSIRequest(Table event) {
		// The event must be a record with a "transactionId" field holding an Integer. An unknown
		// field name throws IllegalArgumentException.
		final int id = event.get("transactionId");
		pushTransaction(id, event);
		return newSIEventParam(event);
	}

	/**
	 * Complements SI EPG event response with request fields.
	 */
	public EPG newEPGResponse(NCLDtvType.TLuaNotifySIEpgInfo in_info, int id) {
		// The id must come from an earlier newSIRequest that has not been answered yet. Otherwise
		// transaction is null here.
		Table transaction = fetchTransaction(id);
		Table fields = transaction.get("fields");
		return newEPGResponse(in_info, fields);
	}

	/**
	 * Complements SI Mosaic event response with request fields.
	 */
	public Mosaic newMosaicResponse(NCLDtvType.TLuaNotifySIMosaicInfo in_info, int id) {
		Table transaction = fetchTransaction(id);
		Table fields = transaction.get("fields");
		return newMosaicResponse(in_info, fields);
	}

	/**
	 * Complements SI Services event response with request fields.
	 */
	public Services newServicesResponse(NCLDtvType.TLuaNotifySIServicesInfo in_info,
			int id) {
		Table transaction = fetchTransaction(id);
		Table fields = transaction.get("fields");
		return newServicesResponse(in_info, fields);
	}
}
