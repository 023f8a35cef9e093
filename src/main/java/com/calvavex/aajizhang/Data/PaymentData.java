/*
 * Works out who must pay whom for the bill in Data.currentBill and returns only those payments. It
 * repeats CalculateData's steps on its own fields: it builds net balances from paid amounts,
 * consumed shares and trustee pool items, then makes repeated transfers between the largest debtor
 * and the largest creditor. getMin and getMax read the virtulCosume list that getFinalList fills.
 * It also overwrites Data.currentCosume, Data.currentCaculate and Data.currentResult, replacing
 * whatever CalculateData stored there.
 */
package com.calvavex.aajizhang.Data;

import com.calvavex.aajizhang.classs.Fee;
import com.calvavex.aajizhang.constant.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PaymentData {
    /**
     * Rebuilt only after settlement finishes; if an exception occurs, the previous contents, or
     * null, are returned.
     */
    private List<Map> finalList;

    private LinkedList<Double> realCosume;
    private LinkedList<Double> takeCosume;
    /**
     * Net balances that the settlement loop consumes until each is within 0.0001 of zero.
     */
    private LinkedList<Double> virtulCosume;
    private LinkedList<Double> calculatePool;
    /**
     * Transfers stored in pairs: the receiver entry with a positive fee, then the payer entry with
     * its negation.
     */
    private LinkedList<Fee> result;

    //参数传递是靠Data
    public List<Map> getFinalList() {
        try {
            JSONObject bill = Data.currentBill;
            // All lists are sized by userCount, and each index read from the items must be below
            // it.
            int userCount = bill.getJSONArray("userInfoArr").length();

            realCosume = new LinkedList<Double>();
            takeCosume = new LinkedList<Double>();
            virtulCosume = new LinkedList<Double>();
            calculatePool = new LinkedList<Double>();

            result = new LinkedList<Fee>();

            for (int i = 0; i < userCount; i++) {
                realCosume.add(0.0);
                takeCosume.add(0.0);
                virtulCosume.add(0.0);
                calculatePool.add(0.0);
            }

            int billItemCount = Data.currentBill.getJSONArray("billItemArr").length();
            for (int i = 0; i < billItemCount; i++) {
                final JSONObject onebIll = Data.currentBill.getJSONArray("billItemArr").getJSONObject(i);
                // takeBillItemType is stored as a string and must parse as an integer; otherwise a
                // NumberFormatException ends the whole computation.
                if (Integer.parseInt(onebIll.getString("takeBillItemType")) == Data.BillItemType_Consume) {
                    int payindex = onebIll.getInt("paidUserIndex");
                    realCosume.set(payindex, realCosume.get(payindex) + onebIll.getDouble("billItemAmount"));
                    int benyicount = onebIll.getJSONArray("benifitUserIndexArr").length();
                    for (int j = 0; j < benyicount; j++) {
                        int benyiindex = onebIll.getJSONArray("benifitUserIndexArr").getInt(j);
                        // Shares are matched to beneficiaries by position j in the two parallel
                        // arrays.
                        double paid = onebIll.getJSONArray("benifitUserPaidArr").getDouble(j);
                        virtulCosume.set(benyiindex, virtulCosume.get(benyiindex) + paid);
                        takeCosume.set(benyiindex, takeCosume.get(benyiindex) + paid);
                    }
                } else {
                    int paybyindex_count = onebIll.getJSONArray("paidUserIndexArr").length();
                    for (int n = 0; n < paybyindex_count; n++) {
                        int paybyanccountindex = onebIll.getJSONArray("paidUserIndexArr").getInt(n);
                        double paidAmount = onebIll.getJSONArray("paidUserAmountArray").getDouble(n);
                        // Pool contributions reduce this value here and turn into credit once it
                        // is subtracted from realCosume below.
                        virtulCosume.set(paybyanccountindex, virtulCosume.get(paybyanccountindex) - paidAmount);
                    }
                    int trusteeUsereIndex = onebIll.getInt("trusteeUserIndex");
                    virtulCosume.set(trusteeUsereIndex, virtulCosume.get(trusteeUsereIndex) +
                            onebIll.getDouble("totalBillItemAmount"));
                }
            }

            for (int i = 0; i < userCount; i++) {
                // If user 1 pays 40 for an item both users share equally, then realCosume is [0,
                // 40], virtulCosume is [20, 20] and the net balances are [-20, 20].
                virtulCosume.set(i, realCosume.get(i) - virtulCosume.get(i));
                calculatePool.set(i, virtulCosume.get(i));
            }

            boolean flag = true;
            int last_acc_index = -1;
            int last_pay_accindex = -1;
            while (flag) {
                // In that example getMax gives 1 and getMin gives 0.
                int acc_index = getMax();
                int pay_accindex = getMin();
                // One side was zeroed exactly by the last transfer, so repeating the same pair
                // would only add zero-amount transfers.
                if (last_acc_index == acc_index && last_pay_accindex == pay_accindex) {
                    break;
                }
                last_acc_index = acc_index;
                last_pay_accindex = pay_accindex;

                // Nothing positive is left to collect.
                if (virtulCosume.get(acc_index) < 0.0001) {
                    break;
                }

                Fee receiverFee = new Fee();
                receiverFee.selfidx = acc_index;
                receiverFee.otheridx = pay_accindex;

                //check which one is bigger
                if (virtulCosume.get(acc_index) > -virtulCosume.get(pay_accindex)) {
                    receiverFee.fee = -virtulCosume.get(pay_accindex);
                } else {
                    receiverFee.fee = virtulCosume.get(acc_index);
                }
                result.add(receiverFee);

                Fee payerFee = new Fee();
                payerFee.selfidx = pay_accindex;
                payerFee.otheridx = acc_index;
                payerFee.fee = -receiverFee.fee;
                result.add(payerFee);


                virtulCosume.set(acc_index, virtulCosume.get(acc_index) - receiverFee.fee);
                virtulCosume.set(pay_accindex, virtulCosume.get(pay_accindex) + receiverFee.fee);
                // The loop repeats only while some balance is larger than 0.0001 in magnitude.
                flag = false;
                for (int n = 0; n < virtulCosume.size(); n++) {
                    if (Math.abs(virtulCosume.get(n)) > 0.0001) {
                        flag = true;
                        break;
                    }
                }
            }

            finalList = new ArrayList<Map>();

            // Rows are grouped by person in index order and, within each person, follow settlement
            // order.
            for (int i = 0; i < userCount; i++) {
                for (int j = 0; j < result.size(); j++) {
                    if (result.get(j).selfidx == i) {
                        // Transfers of 0.01 or less are left out of the rows but still stay in
                        // Data.currentResult.
                        if(Math.abs(result.get(j).fee)<=0.01)
                            continue;
                        // Positive entries are receiver halves; skipping them lists each transfer
                        // once, from the payer's side. The example yields selfidx "0", otherPeople
                        // "1" and fee "-20.0".
                        if(result.get(j).fee>0)
                            continue;
                        Map map2 = new HashMap<String, Object>();
                        map2.put("type", "2");
                        map2.put("selfidx", Integer.toString(i));
                        map2.put("otherPeople", Integer.toString(result.get(j).otheridx));
                        map2.put("fee", Double.toString(result.get(j).fee));
                        finalList.add(map2);

                    }
                }
            }

            Data.currentCosume = takeCosume;
            Data.currentCaculate = calculatePool;
            Data.currentResult = result;
        } catch (Exception e) {

        }
        return finalList;
    }

    /**
     * Index of the smallest balance: the scan starts at index 0 with a strict comparison, so the
     * lowest index wins ties. It returns 0 on an exception.
     */
    private int getMin() {
        int res = 0;
        try {
            JSONObject bill = Data.currentBill;
            double min = virtulCosume.get(0);
            int userCount = bill.getJSONArray("userInfoArr").length();
            for (int i = 0; i < userCount; i++) {
                if (virtulCosume.get(i) < min) {
                    min = virtulCosume.get(i);
                    res = i;
                }
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Index of the largest balance, with the same tie rule and the same fallback to 0.
     */
    private int getMax() {
        int res = 0;
        try {
            JSONObject bill = Data.currentBill;
            double max = virtulCosume.get(0);
            int userCount = bill.getJSONArray("userInfoArr").length();
            for (int i = 0; i < userCount; i++) {
                if (virtulCosume.get(i) > max) {
                    max = virtulCosume.get(i);
                    res = i;
                }
            }
        } catch (Exception e) {

        }

        return res;
    }
}
