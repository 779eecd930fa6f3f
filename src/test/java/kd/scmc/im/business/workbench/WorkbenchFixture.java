/*
 * Builds the shared host side for the workbench tests: an in-memory store with a fixed current
 * user, a workbench entity type registered in the metadata cache, a form view on that type, and
 * helpers that write the field mapping and save data. Tests call reset first, then openWorkbench,
 * then mapping, because mapping writes into the page cache of the view that openWorkbench returns.
 * save reloads each object after storing it, so tests always work with the stored state.
 */
package kd.scmc.im.business.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.scmc.im.business.HostData;

/** The host side of the tests: a bill workbench form (entry "entryentity") and host data. */
final class WorkbenchFixture {
    /**
     * The current user id that reset sets; tests use it for the operator and the permission grant
     * that must match the logged-in user.
     */
    static final long USER = 501L;

    private WorkbenchFixture() {
    }

    /**
     * Call before each test: every stored object is cleared and the user is set again, so data and
     * a user switch from one test do not reach the next.
     */
    static void reset() {
        MemoryStore.clear();
        RequestContext.get().setCurrUserId(USER);
    }

    /** The workbench form's entity: its rows hold the fields of the target bills. */
    static MainEntityType workbenchType() {
        // billid and rowid tie each workbench row to its cached target bill and that bill's entry
        // row.
        EntryType entry = new EntryType("entryentity");
        for (String text : new String[] {"billid", "rowid", "billno", "materielname", "inownertype", "inkeepertype",
            "outownertype", "outkeepertype"}) {
            entry.registerProperty(new TextProp(text));
        }
        // Pairs of field name and basedata entity; several fields share an entity, such as unit,
        // baseunit and unit2nd, which all point to bd_measureunits.
        String[][] basedata = {{"billtype", "bos_billtype"}, {"biztype", "bd_biztype"}, {"invscheme", "im_invscheme"},
            {"inorg", "bos_org"}, {"outorg", "bos_org"}, {"materiel", "bd_materialinventoryinfo"},
            {"unit", "bd_measureunits"}, {"baseunit", "bd_measureunits"}, {"unit2nd", "bd_measureunits"},
            {"inwarehouse", "bd_warehouse"}, {"inlocation", "bd_location"}, {"ininvtype", "bd_invtype"},
            {"inowner", "bos_org"}, {"inkeeper", "bos_org"}, {"outwarehouse", "bd_warehouse"}};
        for (String[] b : basedata) {
            entry.registerProperty(new BasedataProp(b[0], b[1]));
        }
        entry.registerProperty(new AssistantProp("auxpty", "88"));
        for (String qty : new String[] {"qty", "baseqty", "qty2nd"}) {
            // All three quantity fields are tied to the unit field.
            entry.registerProperty(new QtyProp(qty, "unit"));
        }
        for (String date : new String[] {"bizdate", "bookdate", "producedate", "expiredate"}) {
            entry.registerProperty(new DateProp(date));
        }
        MainEntityType type = new MainEntityType("im_wbt_workbench");
        type.registerProperty(new DynamicCollectionProperty("entryentity", entry));
        // Registration lets lookups by "im_wbt_workbench" find this type; each call builds and
        // registers a new type under the same number.
        EntityMetadataCache.putDataEntityType(type);
        return type;
    }

    static FormView openWorkbench(String tarEntity) {
        FormView view = new FormView(new FormShowParameter(), new BillModel(workbenchType()));
        // The target entity number goes under the key the service helper reads for the target bill
        // type.
        view.getPageCache().put(WorkbenchServiceHelper.CAKEY_TAR_ENTITY_TYPE_KEY, tarEntity);
        return view;
    }

    /** Puts the field mapping into the page cache, as the form does: "interface=target[!]" (! = locked). */
    static List<InterfaceCfgField> mapping(FormView view, String... pairs) {
        List<InterfaceCfgField> fields = new ArrayList<>();
        for (String pair : pairs) {
            // For "qty=billentry.qty!" the "!" is removed and the split gives interface field
            // "qty" and target "billentry.qty"; a pair without "=" leaves no second element to
            // read.
            String[] kv = pair.replace("!", "").split("=");
            InterfaceCfgField field = new InterfaceCfgField();
            field.setInterfaceField(kv[0]);
            field.setTarBillField(kv[1]);
            // Lock depends only on a trailing "!", checked on the unmodified pair.
            field.setLock(pair.endsWith("!"));
            fields.add(field);
        }
        // Stored as JSON under "interfaceFieldCache"; the returned list has the same fields, for
        // the tests' own checks.
        view.getPageCache().put("interfaceFieldCache", SerializationUtils.toJsonString(fields));
        return fields;
    }

    /** Saves an object of the entity with the given field values (pairs) and returns it as stored. */
    static DynamicObject save(String entity, Object... values) {
        // Values are alternating field names and values; the reload returns the object as stored,
        // not the instance that was saved.
        return BusinessDataServiceHelper.loadSingle(HostData.save(entity, values).getPkValue(), entity);
    }
}
