/*
 * Part of the stand-in host: the operation pipeline. The plug-ins registered for an entity and
 * operation (operations.json: validators, then the operation service) run as the host would:
 * every validator gets the records; records with an error are dropped; new records get their ids;
 * then the service's process, the host's own step, beforeCommit, the commit and afterProcess. The host's own step
 * deletes the records for "delete", saves them for a registered or save-like operation, and
 * otherwise only records the call (failing where the data file's "refuse" names the operation).
 * An exception before the commit puts the store back, runs handlerException and fails the result.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class Operations {
    private static final List<String> SAVE_LIKE = Arrays.asList("save", "importdata", "innersave", "submit", "audit",
            "unsubmit", "unaudit");
    private static final JSONObject REGISTRY;
    private static final Log LOG = LogFactory.getLog(Operations.class);

    static {
        try (InputStream in = Operations.class.getResourceAsStream("/operations.json")) {
            REGISTRY = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("operations.json can't be read", e);
        }
    }

    private Operations() {
    }

    /** The stored records of these keys; keys with no record are left out. */
    public static DynamicObject[] load(String entity, Object[] pks) {
        return Arrays.stream(pks).map(pk -> Store.load(entity, pk)).filter(r -> r != null).toArray(DynamicObject[]::new);
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = run(operateKey, entity, records, option);
        if (!result.isSuccess()) {
            LOG.info("operation {} on {} failed: {}", operateKey, entity, describe(result));
        }
        return result;
    }

    private static OperationResult run(String operateKey, String entity, DynamicObject[] records, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject ops = REGISTRY.getJSONObject(Metadata.get(entity).getName());
        List<String> classes = ops == null || ops.getJSONArray(operateKey) == null ? null
                : ops.getJSONArray(operateKey).toJavaList(String.class);
        Object[] snapshot = Store.snapshot();
        AbstractTmcBizOppService service = null;
        try {
            ExtendedDataEntity[] extended = Arrays.stream(records).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (String name : classes == null ? Collections.<String>emptyList() : classes) {
                Object plugin = Class.forName(name).getDeclaredConstructor().newInstance();
                if (plugin instanceof AbstractValidator) {
                    AbstractValidator validator = (AbstractValidator) plugin;
                    validator.initialize(entity, operateKey, option, extended, result);
                    validator.preparePropertys();
                    if (validator instanceof AbstractTmcBizOppValidator) {
                        ((AbstractTmcBizOppValidator) validator).getSelector();
                    }
                    validator.validate();
                } else {
                    service = (AbstractTmcBizOppService) plugin;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            result.addError(null, message(e));
            return result;
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        result.getMessages().forEach(m -> failed.add(m.getKey()));
        DynamicObject[] passed = Arrays.stream(records).filter(r -> !failed.contains(r)).toArray(DynamicObject[]::new);
        if (passed.length == 0 && records.length > 0) {
            return result;
        }
        try {
            Arrays.stream(passed).forEach(Store::assignIds);
            if (service != null) {
                service.initialize(option);
                service.getSelector();
                service.process(passed);
            }
            hostStep(operateKey, entity, passed, classes != null, result);
            if (service != null) {
                service.beforeCommit(passed);
            }
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            result.addError(null, message(e));
            if (service != null) {
                try {
                    service.handlerException(passed);
                } catch (RuntimeException e2) {
                    result.addError(null, message(e2));
                }
            }
            return result;
        }
        if (service != null) {
            try {
                service.afterProcess(passed);
            } catch (RuntimeException e) {
                result.addError(null, message(e));
            }
        }
        return result;
    }

    private static void hostStep(String operateKey, String entity, DynamicObject[] records, boolean registered,
            OperationResult result) {
        if ("delete".equals(operateKey)) {
            Store.delete(entity, Arrays.stream(records).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        } else if (registered || SAVE_LIKE.contains(operateKey)) {
            Arrays.stream(records).forEach(Store::save);
        } else {
            String ids = Arrays.stream(records).map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(","));
            JSONObject refuse = Services.settings().getJSONObject("refuse");
            String refusal = refuse == null ? null : refuse.getString(operateKey);
            Services.receive("host operation " + operateKey + " on " + entity + " [" + ids + "]"
                    + (refusal == null ? "" : ": refused"));
            if (refusal != null) {
                result.addError(null, refusal);
            }
        }
    }

    private static String message(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    /** A record's id, with its number (account number, bill number or number) when it has one. */
    public static String label(DynamicObject record) {
        for (String name : new String[]{"bankaccountnumber", "billno", "number"}) {
            if (record.getDynamicObjectType().getProperty(name) != null && !record.getString(name).isEmpty()) {
                return record.getPkValue() + " (" + record.getString(name) + ")";
            }
        }
        return String.valueOf(record.getPkValue());
    }

    /** Each message with the record it belongs to, for the runner. */
    public static List<String> describe(OperationResult result) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<DynamicObject, String> m : result.getMessages()) {
            lines.add((m.getKey() == null ? "operation" : "record " + label(m.getKey())) + ": " + m.getValue());
        }
        return lines;
    }
}
