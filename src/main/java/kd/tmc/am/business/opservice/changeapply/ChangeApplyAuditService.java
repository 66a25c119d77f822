/*
 * Applies an approved change-application bill to the bank accounts it lists. For each account row,
 * every changed field is written onto the loaded account in a way chosen by the field's property
 * type. The account's signet, net-bank grant, virtual and proxy child rows are then rebuilt from
 * the bill rows that name that account. process makes all of these edits in memory and sorts the
 * accounts into two instance lists; afterProcess must run after it and persist them. Ordinary
 * accounts go through the save operation. For accounts tied to an inner account, the bills are set
 * to status H, the inner account is marked changing, and the bills are pushed onward. If
 * afterProcess fails, the bills go back to status B and the error is rethrown.
 */
package kd.tmc.am.business.opservice.changeapply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 变更申请单审核
 */
public class ChangeApplyAuditService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ChangeApplyAuditService.class);
    /**
     * Accounts whose inneracct is set; process fills it across all bills and afterProcess uses it.
     * These accounts are not saved through the am_accountbank save operation.
     */
    private List<DynamicObject> innerAccountList = new ArrayList<>(1);
    /**
     * Accounts to save through the am_accountbank save operation. It is recreated at the start of
     * each process call and holds every non-inner account from every bill.
     */
    List<DynamicObject> bankAcctList;
    /**
     * Bill-to-inspection mapping that InspectBillHelper fills per bill in process. afterProcess
     * passes it on only after the account save succeeds.
     */
    Map<Long, Set<Long>> writeBackInspect = new HashMap<>(16);
    /**
     * Every loaded account across all bills, keyed by primary key, merged from each bill's
     * per-bill map.
     */
    Map<Object, DynamicObject> allBankAcctMap = new HashMap<>(10);
    /**
     * Lists the bill fields loaded before process runs; dotted names pick sub-fields of an entry
     * collection. Every entry field that process or afterProcess reads must be named here, or it
     * will not be present on the loaded bill.
     */
    @Override

    public List<String> getSelector() {
        super.getSelector();
        List<String> sic = new ArrayList<>(10);
        sic.add("e_accountbank");
        sic.add("applydate");
        sic.add("applyuser");
        sic.add("entryentity");
        sic.add("entryentity2");
        sic.add("creator");
        sic.add(String.join(".", "entryentity", "e_changefield"));
        sic.add(String.join(".", "entryentity", "e_beforechange"));
        sic.add(String.join(".", "entryentity", "e_afterchange"));
        sic.add(String.join(".", "entryentity", "e_afterchangename"));
        sic.add(String.join(".", "entryentity", "e_reason"));
        sic.add(String.join(".", "entryentity", "e_basedatatype"));
        sic.add(String.join(".", "entryentity", "e_basedata"));
        sic.add(String.join(".", "entryentity", "e_currency"));
        sic.add(String.join(".", "entryentity", "e_settlementtype"));
        sic.add(String.join(".", "entryentity", "e_changefieldname"));
        sic.add(String.join(".", "entryentity", "multigoods"));
        sic.add(String.join(".", "entryentity", "e_relatedsettleacct"));
        sic.add(String.join(".", "entryentity", "e_mulstrategy"));
        sic.add("netbankgrantentity");
        sic.add(String.join(".", "netbankgrantentity", "netbankaccount"));
        sic.add(String.join(".", "netbankgrantentity", "netgrant"));
        sic.add(String.join(".", "netbankgrantentity", "operator"));
        sic.add(String.join(".", "netbankgrantentity", "goods"));
        sic.add(String.join(".", "netbankgrantentity", "netgrantcur"));
        sic.add(String.join(".", "netbankgrantentity", "approvedamount"));
        sic.add(String.join(".", "netbankgrantentity", "netsrcentryid"));
        sic.add("entrysignetentity");
        sic.add(String.join(".", "entrysignetentity", "signetbankaccount"));
        sic.add(String.join(".", "entrysignetentity", "signetnumber"));
        sic.add(String.join(".", "entrysignetentity", "signettype"));
        sic.add(String.join(".", "entrysignetentity", "signetname"));
        sic.add(String.join(".", "entrysignetentity", "signetsrcentryid"));
        sic.add(String.join(".", "entrysignetentity", "signetkeeper"));
        sic.add("virtualentity");
        sic.add(String.join(".", "virtualentity", "virtualaccount"));
        sic.add(String.join(".", "virtualentity", "virtualbankaccount"));
        sic.add(String.join(".", "virtualentity", "virtualsrcentryid"));
        sic.add(String.join(".", "virtualentity", "openbank"));
        sic.add(String.join(".", "virtualentity", "remark"));
        sic.add("proxyentry");
        sic.add(String.join(".", "proxyentry", "p_bankaccount"));
        sic.add(String.join(".", "proxyentry", "p_currency"));
        sic.add(String.join(".", "proxyentry", "p_payaccount"));
        sic.add(String.join(".", "proxyentry", "p_queryaccount"));
        sic.add(String.join(".", "proxyentry", "swift_code"));
        sic.add("srcbilltype");
        sic.add("sourcebillid");
        return sic;
    }

    /**
     * Works in three steps per account row: load the accounts named in entryentity2, apply every
     * entryentity change to each of them, then rebuild their child collections. Nothing is
     * persisted here except the default pay/receive reset.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        try {
            bankAcctList = new ArrayList<>(dataEntities.length);
            // Maps each am_accountbank field name to its property metadata, so that each change
            // row's e_changefield can be dispatched on its type. Fields whose type matches none of
            // the branches below are left unchanged.
            Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("am_accountbank").getAllFields();
            for (DynamicObject data : dataEntities) {
                // Records inspection data for this bill into the shared map, which is written back
                // only after the save in afterProcess.
                InspectBillHelper.putWriteBackInspectMap(data,writeBackInspect);
                // 变更明细的对象
                DynamicObjectCollection entrySignetEntity = data.getDynamicObjectCollection("entrysignetentity");
                DynamicObjectCollection netBankGrantEntity = data.getDynamicObjectCollection("netbankgrantentity");
                DynamicObjectCollection virtualEntity = data.getDynamicObjectCollection("virtualentity");
                DynamicObjectCollection proxyEntity = data.getDynamicObjectCollection("proxyentry");

                DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
                // 变更银行账户明细
                DynamicObjectCollection accountEntryEntities = data.getDynamicObjectCollection("entryentity2");
                // 通过银行账户的ID会查对应得到对象，再进行变更
                Object[] bankAcctIds = accountEntryEntities.stream().map(o -> o.getDynamicObject("e_accountbank").getPkValue()).toArray();
                DynamicObject[] bankAccounts = TmcDataServiceHelper.load(bankAcctIds, EntityMetadataCache.getDataEntityType("am_accountbank"));
                // Indexes the loaded accounts by primary key. Collectors.toMap throws
                // IllegalStateException if the array holds the same key twice; the catch at the
                // end turns that into a KDBizException.
                Map<Object, DynamicObject> bankAcctMap = Arrays.stream(bankAccounts).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
                allBankAcctMap.putAll(bankAcctMap);
                for (DynamicObject accountEntryEntity : accountEntryEntities) {
                    // 当前变更前的银行账户的状态
                    DynamicObject bankAcct = bankAcctMap.get(accountEntryEntity.getDynamicObject("e_accountbank").getPkValue());
                    // Every change row is applied to every account row. A bill with two accounts
                    // and three changed fields therefore makes six assignments, and each account
                    // ends up with the same values.
                    for (DynamicObject entry : entryEntity) {
                        String changeFieldName = entry.getString("e_changefield");
                        IDataEntityProperty property = allFields.get(changeFieldName);
                        if (property instanceof BasedataProp) {
                            // 单基础资料
                            Object changeFieldValue = entry.get("e_basedata");
                            // The e_basedata value is stored as it is on the change row; no
                            // separate load is done.
                            bankAcct.set(changeFieldName, changeFieldValue);
                        } else if (property instanceof MulBasedataProp) {
                            // 多基础资料
                            DynamicObjectCollection changeFieldValue = null;
                            // 币别
                            if ("currency".equals(changeFieldName)) {
                                changeFieldValue = entry.getDynamicObjectCollection("e_currency");
                            } else if ("settlementtype".equals(changeFieldName)){// 已开通的结算方式
                                changeFieldValue = entry.getDynamicObjectCollection("e_settlementtype");
                            }else if("multigoods".equals(changeFieldName)){ //多商品 结算账户商品多选
                                changeFieldValue = entry.getDynamicObjectCollection("multigoods");
                            }else if("relatedsettleacct".equals(changeFieldName)){ //关联结算账户
                                changeFieldValue = entry.getDynamicObjectCollection("e_relatedsettleacct");
                            }else if("mulstrategy".equals(changeFieldName)){ //多结算策略
                                changeFieldValue = entry.getDynamicObjectCollection("e_mulstrategy");
                            }
                            // Stays null when the property is multi-select but its name is none of
                            // the five handled above, and then the field is left as it was.
                            if(changeFieldValue != null){
                                // Each multi-select row holds its chosen item under fbasedataid.
                                // The chosen items are gathered into an array, so the account's
                                // collection can be built anew from exactly these items.
                                DynamicObject[] collArray = changeFieldValue.stream().map(row -> row.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
                                // 按变更后的值生成多选基础资料集合
                                DynamicObjectCollection collMulti = TmcDataServiceHelper.generateMultiPropValue(bankAcct, changeFieldName, collArray);
                                bankAcct.set(changeFieldName, collMulti);
                            }
                        } else if (property instanceof DateProp) {
                            //  日期
                            Object changeFieldValue = entry.get("e_afterchange");
                            // The after-change value is read as text in yyyy-MM-dd form and parsed
                            // into a Date before it is stored; an empty value clears the date.
                            bankAcct.set(changeFieldName, EmptyUtil.isEmpty(changeFieldValue) ? null : DateUtils.stringToDate(changeFieldValue.toString(), "yyyy-MM-dd"));
                        } else if (property instanceof BooleanProp) {
                            // 布尔
                            boolean changeFieldValue = entry.getBoolean("e_afterchange");
                            // Turning off a switch also clears the data that depends on it. In
                            // every case the switch itself is still set at the end of this branch.
                            if ("issetbankinterface".equals(changeFieldName) && !changeFieldValue) {
                                // 若不启用企业银企直连，清空已开通的银行功能
                                bankAcct.set("bebankfunc", null);
                            } else if ("isopenbank".equals(changeFieldName) && !changeFieldValue) {
                                // 若不开通网银，清空网银功能及网银信息
                                bankAcct.set("bankfunc", null);
                                bankAcct.set("netbank", null);
                            } else if (("isdefaultpay".equals(changeFieldName) || "isdefaultrec".equals(changeFieldName)) && changeFieldValue) {
                                //默认付款账户/默认收款账户：根据组织范围，将已有相同类型业务属性：默认付款/默认收款账户关闭
                                long orgId = bankAcct.getDynamicObject("company").getLong("id");
                                // Looks for other open accounts of the same company that already
                                // have this flag on, so that at most one stays flagged. For
                                // example, setting isdefaultpay on account A clears it on the
                                // company's other non-closed accounts first.
                                QFilter defaultFilter = new QFilter("company", "=", orgId).and("acctstatus", "!=", "closed");
                                defaultFilter.and(changeFieldName, "=", true);
                                DynamicObject[] bankAcctsFromDB = BusinessDataServiceHelper.load("bd_accountbanks", "id,company,isdefaultpay,isdefaultrec,bankaccountnumber", new QFilter[] {defaultFilter});
                                for (DynamicObject defaultPayOrRecAcct:bankAcctsFromDB){
                                    defaultPayOrRecAcct.set(changeFieldName, false);
                                }
                                // This reset is written to the database at once, during process,
                                // well before the main account save in afterProcess.
                                SaveServiceHelper.update(bankAcctsFromDB);
                            }
                            bankAcct.set(changeFieldName, changeFieldValue);
                        } else if (property instanceof ComboProp || property instanceof AmountProp || property instanceof TextProp
                                || property instanceof IntegerProp || property instanceof DecimalProp) {
                            // 下拉/金额、整型、小数、文本框
                            Object changeFieldValue = entry.get("e_afterchange");
                            bankAcct.set(changeFieldName, changeFieldValue);
                            // For the bank-function field, the display text is parsed as well, so
                            // the account's function entry rows match the new value.
                            if ("bebankfunc".equals(changeFieldName)) {
                                processBankFunction(bankAcct, entry.getString("e_afterchangename"));
                            }
                        }
                    }
                    // 变更签章明细部分
                    DynamicObjectCollection bankAcctSig = bankAcct.getDynamicObjectCollection("entrysignetentity");
                    // 在原有的基础上，清空
                    bankAcctSig.clear();
                    for (DynamicObject signetEntity : entrySignetEntity) {
                        // 变更明细签章银行账户
                        Object changeAccountId = signetEntity.getDynamicObject("signetbankaccount").getPkValue();
                        // 跟变更单的分录的银行账户是否相同，如果不相同，则跳过该条
                        if (!bankAcct.getPkValue().equals(changeAccountId)) continue;
                        // 原银行账户分录id
                        Object srcEntryId = signetEntity.get("signetsrcentryid");
                        DynamicObject row = bankAcctSig.addNew();
                        // 存在原分录id时，沿用原分录id
                        if (EmptyUtil.isNoEmpty(srcEntryId)) {
                            // Reusing the source entry id updates the account's existing entry
                            // instead of creating a new one. A row with no source id gets a fresh
                            // entry.
                            row.set("id", srcEntryId);
                        }
                        row.set("signetnumber", signetEntity.get("signetnumber"));
                        row.set("signettype", signetEntity.get("signettype"));
                        row.set("signetname", signetEntity.get("signetname"));
                        row.set("signetkeeper", signetEntity.get("signetkeeper"));
                    }
                    // 变更网银部分
                    DynamicObjectCollection bankAcctNet = bankAcct.getDynamicObjectCollection("netbankgrantentity");
                    // 在原有的基础上，清空
                    bankAcctNet.clear();
                    for (DynamicObject netBankEntity : netBankGrantEntity) {
                        // 变更明细网银账户
                        Object changeAccountId = netBankEntity.getDynamicObject("netbankaccount").getPkValue();
                        // 跟变更单的分录的银行账户是否相同，如果不相同，则跳过该条
                        if (!bankAcct.getPkValue().equals(changeAccountId)) continue;
                        // 原银行账户分录id
                        Object srcEntryId = netBankEntity.get("netsrcentryid");
                        DynamicObject row = bankAcctNet.addNew();
                        // 存在原分录id时，沿用原分录id
                        if (EmptyUtil.isNoEmpty(srcEntryId)) {
                            row.set("id", srcEntryId);
                        }
                        // 网银授权
                        row.set("netgrant", netBankEntity.get("netgrant"));
                        // 操作员
                        row.set("operator", netBankEntity.get("operator"));
                        // 商品
                        row.set("goods", netBankEntity.get("goods"));
                        // 币别
                        row.set("netgrantcur", netBankEntity.get("netgrantcur"));
                        // 批准金额
                        row.set("approvedamount", netBankEntity.get("approvedamount"));
                    }
                    // 变更虚拟账户部分
                    DynamicObjectCollection bankAccountVirtual = bankAcct.getDynamicObjectCollection("virtualentity");
                    // Virtual account rows follow the same clear, filter and reuse-id pattern as
                    // the two sections above.
                    bankAccountVirtual.clear();
                    for (DynamicObject entity : virtualEntity) {
                        // 变更明细虚拟账户所属银行账户
                        Object changeAccountId = entity.getDynamicObject("virtualbankaccount").getPkValue();
                        // 跟变更单的分录的银行账户是否相同，如果不相同，则跳过该条
                        if (!bankAcct.getPkValue().equals(changeAccountId)) continue;
                        // 原银行账户分录id
                        Object srcEntryId = entity.get("virtualsrcentryid");
                        DynamicObject row = bankAccountVirtual.addNew();
                        // 存在原分录id时，沿用原分录id
                        if (EmptyUtil.isNoEmpty(srcEntryId)) {
                            row.set("id", srcEntryId);
                        }
                        // 虚拟账户
                        row.set("virtualaccount", entity.get("virtualaccount"));
                        // 账户行
                        row.set("openbank", entity.get("openbank"));
                        // 备注
                        row.set("remark", entity.get("remark"));
                    }
                    // 变更代理部分
                    DynamicObjectCollection proxyEntry = bankAcct.getDynamicObjectCollection("proxyentry");
                    // Unlike the three collections above, proxyentry is not cleared first and no
                    // source entry id is carried over. Matching rows are added after whatever rows
                    // the account already has.
                    for (DynamicObject entity : proxyEntity) {
                        // 变更明细代理部分
                        Object changeAccountId = entity.getDynamicObject("p_bankaccount").getPkValue();
                        // 跟变更单的分录的银行账户是否相同，如果不相同，则跳过该条
                        if (!bankAcct.getPkValue().equals(changeAccountId)) continue;
                        DynamicObject row = proxyEntry.addNew();
                        // 币别
                        row.set("p_currency", entity.get("p_currency"));
                        // 代理支付账户
                        row.set("p_payaccount", entity.get("p_payaccount"));
                        // 代理查询账户
                        row.set("p_queryaccount", entity.get("p_queryaccount"));
                        // SWIFT-CODE
                        row.set("swift_code", entity.get("swift_code"));
                    }
                    // 已接入内部账户管理的银行账户，需要先置为变更中状态，等内部账户管理变更申请审核完成后，再置为正常
                    if (bankAcct.get("inneracct") != null) {
                        // Accounts linked to an inner account keep their current acctstatus here.
                        // afterProcess handles them through the inner-account path instead of the
                        // plain save.
                        innerAccountList.add(bankAcct);
                    } else {
                        // Only accounts without an inner account are set to NORMAL and queued for
                        // the save in afterProcess.
                        bankAcct.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
                        bankAcctList.add(bankAcct);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("ChangeApplyAuditService exception:" + e.getMessage());
            // Any failure in the loop, including those from the nested service calls, is logged
            // and rethrown as a KDBizException that carries only the message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Persists what process prepared, so it relies on process having run first on the same
     * instance. On any exception it sets every bill's billstatus to B, saves the bills, and
     * rethrows the original exception.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        try {
            if (bankAcctList.size() > 0) {
                OperateOption option = OperateOption.create();
                // These two variables are set on the operation option given to the nested save.
                // The same pair is set again below for the inner-account operations.
                option.setVariableValue("isneedvalidate", "false");
                option.setVariableValue("isfromchangeapply", "true");
                operationResult = TmcOperateServiceHelper.execOperate("save", "am_accountbank", bankAcctList.toArray(new DynamicObject[0]), option);
                logger.info("ChangeApplyAuditService afterProcess bankAcctList operationResult :" + operationResult.isSuccess());
                // 回写稽核规则
                if (operationResult.isSuccess() && !writeBackInspect.isEmpty()) {
                    // The inspection write-back runs only when the account save succeeded and at
                    // least one bill added data to the map.
                    InspectBillHelper.applyBillWritrBackInspect(writeBackInspect);
                }

            }
            if (innerAccountList.size() > 0) {
                for (DynamicObject dataEntity : dataEntities) {
                    // When any inner-account account exists, every bill in the batch gets status
                    // H, not only the bills that contain such an account.
                    dataEntity.set("billstatus", "H");
                }
                SaveServiceHelper.save(dataEntities);
                OperateOption option = OperateOption.create();
                option.setVariableValue("isneedvalidate", "false");
                option.setVariableValue("isfromchangeapply", "true");
                for (DynamicObject innerAccount : innerAccountList) {
                    // 已接入内部账户管理的银行账户，需要反写内部账户管理的银行账户状态
                    DynamicObject ifmInnerAccount = BusinessDataServiceHelper.loadSingle(innerAccount.getDynamicObject("inneracct").getPkValue(), "ifm_inneracct" );
                    // The linked inner account is loaded fresh from the database and saved with
                    // acctstatus changing.
                    ifmInnerAccount.set("acctstatus","changing");
                    TmcOperateServiceHelper.execOperate("save","ifm_inneracct", new DynamicObject[]{ifmInnerAccount}, option);
                }
                // 银行账户反写内部账户管理变更
                operationResult = TmcOperateServiceHelper.execOperate("pushinneraccount", "am_changeapply", dataEntities, option);
                logger.info("ChangeApplyAuditService afterProcess innerAccountList ifmInnerAccount operationResult :" + operationResult.isSuccess());
            }
        } catch (Exception e) {
            logger.error("ChangeApplyAuditService afterProcess exception:" + e.getMessage());
            // 处理异常时回退变更申请单的单据状态
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("billstatus", "B");
            }
            // Saves the reset status before rethrowing, so the bills go back to B even though the
            // operation fails.
            SaveServiceHelper.save(dataEntities);
            throw e;
        }
    }


    /**
     * Turns the display text of the new bank functions into the account's "entry" rows, one per
     * function, each with an enabled flag and a planned opening date. Text that is empty or has no
     * ';' leaves the rows untouched, so a single function written without a trailing ';' changes
     * nothing.
     */
    private void processBankFunction(DynamicObject bankAcct, String afterChangeName) {
        // afterChangeName为变更后的已开通的银行功能的所有包含功能日期的String；如"查询(2023-09-18);付款(2023-09-20);收款(2023-09-19);"
        if (EmptyUtil.isNoEmpty(afterChangeName) && afterChangeName.contains(";")) {
            logger.info("ChangeApplyAuditService processBankFunction :" + afterChangeName);
            // String.split drops trailing empty strings, so text ending in ';' gives no empty last
            // segment. A segment without parentheses simply does not match and is skipped.
            String[] bankFunc = afterChangeName.split(";");
            Map<String, Date> funcDateMap = new HashMap<>(8);
            for (String func : bankFunc) {
                // Group 1 is greedy, so it takes everything up to the last '(' that is followed by
                // a closing ')'. For "name(yyyy-MM-dd)", group 1 is "name" and group 2 is the date
                // text. If a function name appears twice, the later date replaces the earlier one
                // in the map.
                Pattern pattern = Pattern.compile("(.*)\\(([^)]+)\\)"); // 正则表达式
                Matcher matcher = pattern.matcher(func);
                if (matcher.find()) {
                    String funcName = matcher.group(1).trim();
                    String dateStr = matcher.group(2).trim();
                    funcDateMap.put(BankFuncEnum.getValue(funcName), DateUtils.stringToDate(dateStr, "yyyy-MM-dd"));
                }
            }
            // The fixed order of the five functions gives the seq values 1 to 5 when the rows are
            // created for the first time.
            String[] bankFunction = new String[]{BankFuncEnum.QUERY.getValue(), BankFuncEnum.PAY.getValue(), BankFuncEnum.RECEIPT.getValue(), BankFuncEnum.ECD.getValue(), BankFuncEnum.PROXYINQUIRY.getValue()};
            DynamicObjectCollection entries = bankAcct.getDynamicObjectCollection("entry");
            // With no existing rows, all five functions get a row. Only those found in the text
            // are enabled and given a date; the others have their date left unset.
            if (entries.isEmpty()) {
                //entry为空，全量插入五条
                for (int i = 0; i < bankFunction.length; i++) {
                    DynamicObject entry = entries.addNew();
                    entry.set("e_bankfunction", bankFunction[i]);
                    entry.set("seq", i + 1);
                    entry.set("e_enable", funcDateMap.containsKey(bankFunction[i]));
                    if (funcDateMap.containsKey(bankFunction[i])) {
                        entry.set("e_predictopendate", funcDateMap.get(bankFunction[i]));
                    }
                }
            } else {
                //entry已经存在，逐行更新是否开通和预计开通日期
                for (DynamicObject entry : entries) {
                    // Existing rows are matched by e_bankfunction. A function missing from the
                    // text is disabled and, because the map lookup then returns null, its date is
                    // cleared. No rows are added, and none are removed.
                    entry.set("e_enable", funcDateMap.containsKey(entry.getString("e_bankfunction")));
                    entry.set("e_predictopendate", funcDateMap.get(entry.getString("e_bankfunction")));
                }
            }
        }
    }
}
