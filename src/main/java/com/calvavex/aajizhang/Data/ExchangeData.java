/*
 * Supplies the exchange rates for the current bill as maps with the key "Rate". Rates come from
 * the bill's exchangeArr. When reading that fails, defaults are taken from Data's currency list,
 * written into the bill as exchangeArr and saved with Sqlite.modifyBill, so later calls read them
 * from the bill.
 */
package com.calvavex.aajizhang.Data;

import com.calvavex.aajizhang.constant.Data;
import com.calvavex.aajizhang.constant.Sqlite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ExchangeData {
    private List<Map>  finalList;
    public  List<Map> getFinalList(){
        finalList =new ArrayList<>();
        try {
            final JSONArray jsonArray = Data.currentBill.getJSONArray("exchangeArr");
            for (int i = 0; i < jsonArray.length(); i++) {
                Map map = new HashMap();
                // Each rate is read as a string.
                map.put("Rate", jsonArray.getString(i));
                finalList.add(map);
            }
        }catch (Exception e){
            //抓住了，那就是没有汇率的 或者第一次加的
            JSONArray jsonArray = new JSONArray();
            for (int i=0;i<Data.getCurrencyList().length();i++) {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("Rate", Data.getCurrencyByIdx(i).getString("Rate"));
                    finalList.add(map);
                    // Filled in step with finalList so the saved array matches the returned rows;
                    // a currency whose rate can't be read is skipped in both.
                    jsonArray.put(map.get("Rate"));
                }catch (Exception e2){

                }
            }

            try{
                // If saving fails, the defaults are still returned, but they are not stored.
                Data.currentBill.put("exchangeArr", jsonArray);
                Sqlite.modifyBill();
            }catch (Exception e1){

            }

        }

        return finalList;
    }

}
