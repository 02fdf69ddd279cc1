/*
 * Builds request value objects for two generated service stubs from string inputs, and fills some
 * request fields from database lookups. The amount setters parse a decimal. If parsing fails they
 * put a looked-up message into element 0 of the caller's array and still return the object with
 * its amount unset, so callers must check sMessage[0] afterwards. setStatusFaktury reads the
 * stored status through sprawdzStatusFaktury before it maps the invoice type and the action to a
 * code. getAddOrders gets the stored order string from one of two database functions through
 * getOrderFromActivity. differenceList and addedOrders then compare it with the current
 * semicolon-separated string and return only the orders that were added.
 */
package com.talrarex.util.extension.P0039.SAP.interfaces;

import com.talrarex.database.DBManagement;
import com.talrarex.services.P0039.IF_MPM_ZMIENFAKTURE_OUTServiceStub;
import com.talrarex.services.P0039.XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0039.Tools.DataTools.CommentsMethods;
import com.talrarex.util.extension.P0039.Tools.DataTools.StringConverting;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

public class SAPInterfaceVariableFakturaRozbiezna
{
	/**
	 * Static logger shared by all methods of the class.
	 */
	public static Logger log=Logger.getLogger(SAPInterfaceVariableFakturaRozbiezna.class);
	
	//---------------------------------------------------------------------------------
	//  Uniwersalne metody
	//---------------------------------------------------------------------------------
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaBrutto_type1 setBruttoType1(String[] sMessage,String sKwotaBrutto)
	{
		log.debug("KwotaBrutto: "+sKwotaBrutto);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaBrutto_type1 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaBrutto_type1();
		try{
			// Any exception from the conversion or the setter is caught below, so the returned
			// object then has no amount set.
			BigDecimal bigDecimal=StringConverting.StringToDecimal(sKwotaBrutto);
			value.setKwotaBrutto_type0(bigDecimal);
		}catch(Exception e){
			// The failure reaches the caller only through element 0 of the array, so the array
			// must be non-null with at least one slot, or this assignment itself throws.
			String sTemp=CommentsMethods.getComments("m_sivt_001");
			sMessage[0]= sTemp;
			log.error(e.getMessage());
		}	
		sMessage=null;
		return value;
	}	
	
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNetto_type1 setNettoType1(String[] sMessage,String sKwotaNetto)
	{
		log.debug("KwotaNetto: "+sKwotaNetto);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNetto_type1 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNetto_type1();
		try{
			// Uses the same parse-and-report pattern as setBruttoType1, with the same message key.
			BigDecimal bigDecimal=StringConverting.StringToDecimal(sKwotaNetto);
			value.setKwotaNetto_type0(bigDecimal);
		}catch(Exception e){
			String sTemp=CommentsMethods.getComments("m_sivt_001");
			sMessage[0]= sTemp;
			log.error(e.getMessage());
		}		
		sMessage=null;
		return value;
	}		
	
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaVAT_type1 setVatType1(String[] sMessage,String sKwotaVAT)
	{
		log.debug("KwotaVAT: "+sKwotaVAT);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaVAT_type1 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaVAT_type1();	
			try{
				// Uses the same parse-and-report pattern as the other amount setters.
				BigDecimal bigDecimal=StringConverting.StringToDecimal(sKwotaVAT);
				value.setKwotaVAT_type0(bigDecimal);
			}catch(Exception e){
				String sTemp=CommentsMethods.getComments("m_sivt_001");
				sMessage[0]= sTemp;
				log.error(e.getMessage());
			}
			sMessage=null;
			return value;
	}
	
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.Wart_netto_type3 setWartoscNetto(String[] sMessage,String sWartoscNetto)
	{
		log.debug("WartoscNetto: "+sWartoscNetto);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.Wart_netto_type3 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.Wart_netto_type3();
		try{
			// The parsed value goes to the Wart_netto_type2 field of a Wart_netto_type3 wrapper.
			BigDecimal bigDecimal=StringConverting.StringToDecimal(sWartoscNetto);
			value.setWart_netto_type2(bigDecimal);
		}catch(Exception e){
			String sTemp=CommentsMethods.getComments("m_sivt_001");
			sMessage[0]= sTemp;
			log.error(e.getMessage());
		}	
		sMessage=null;
		return value;
	}

	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNaPracownika_type1 setKwotaNaPracownika(String[] sMessage,String sKwotaNetto)
	{
		log.debug("KwotaNetto: "+sKwotaNetto);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNaPracownika_type1 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.KwotaNaPracownika_type1();
		try{
			// The value is logged as KwotaNetto but is stored in the KwotaNaPracownika field.
			BigDecimal bigDecimal=StringConverting.StringToDecimal(sKwotaNetto);
			value.setKwotaNaPracownika_type0(bigDecimal);
		}catch(Exception e){
			String sTemp=CommentsMethods.getComments("m_sivt_001");
			sMessage[0]= sTemp;
			log.error(e.getMessage());
		}		
		sMessage=null;
		return value;
	}		
	
	
	//---------------------------------------------------------------------------------//
	//							Strona faktury											   //
	//---------------------------------------------------------------------------------//
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zaliczka_type1 setZaliczkaType1(String sTypFaktury,String sWyborProcesu)
	{
		log.debug("sZaliczka: "+sTypFaktury);
		
		String value="";		
		// The flag is "X" when the type is proforma in any letter case or the process choice
		// equals the given phrase, and empty otherwise. For example, "PROFORMA" with any process
		// gives "X". Both arguments must be non-null because equalsIgnoreCase is called on them.
		if(sTypFaktury.equalsIgnoreCase("proforma") || sWyborProcesu.equalsIgnoreCase("Wniosek o zapłacenie zaliczki"))
			value="X";
		else
			value="";
		
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zaliczka_type1 zaliczkaType1 = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.Zaliczka_type1(value,false);		
		
		return zaliczkaType1;
	}	
	
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.Korekta_type1 setKorektaType1(String sKorekta)
	{
		log.debug("sKorekta: "+sKorekta);
		String value="";		
		// Only "x" or "X" gives "X". Any other value, including an empty string, gives an empty
		// flag.
		if(sKorekta.equalsIgnoreCase("X"))
			value="X";
		else
			value="";
		return new IF_MPM_ZMIENFAKTURE_OUTServiceStub.Korekta_type1(value,false);		
	}
	
	//---------------------------------------------------------------------------------
	//              								Pozycje faktury							 
	//---------------------------------------------------------------------------------
	public static XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1 setIloscType1(String sIlosc)
	{
		log.debug("Ilosc: "+sIlosc);
		XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1  iloscType1= new XI_ac6D6D82F20531828Fe87E927E63D467_ServiceStubPZ.Ilosc_type1();
		
		// Unlike the amount setters there is no try/catch here, so any exception from the
		// conversion reaches the caller.
		iloscType1.setIlosc_type0(StringConverting.StringToDecimal(sIlosc));
		
		return iloscType1;		
	}
//---------------------------------------------------------------------------------
//										Zgloszenie							 
//---------------------------------------------------------------------------------
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type1 setIloscTypeZapotrzebowanie(String sIlosc)
	{
		log.debug("Ilosc: "+sIlosc);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type1 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type1();
		// This also has no catch, so conversion exceptions propagate to the caller.
		value.setIlosc_type0(StringConverting.StringToDecimal(sIlosc));				
		return value;		
	}
	
	public static IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type3 setIloscTypeFaktury(String sIlosc)
	{
		log.debug("Ilosc: "+sIlosc);
		IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type3 value = new IF_MPM_ZMIENFAKTURE_OUTServiceStub.Ilosc_type3();
		// Same conversion as setIloscTypeZapotrzebowanie, but it fills the Ilosc_type3 wrapper.
		value.setIlosc_type2(StringConverting.StringToDecimal(sIlosc));				
		return value;		
	}

	public static String setStatusFaktury(String sTypFaktury,String sDzialanie,String sNrFakturySAP)
	{
		// The stored status is queried even when the type or action checks below will overwrite
		// the result.
		String sStatusFaktury=sprawdzStatusFaktury(sNrFakturySAP);
		String sResult="";
		
		if(sStatusFaktury.equalsIgnoreCase("22"))
			sResult="12";
		
		// Later matches overwrite sResult, so the action takes precedence over the type, and the
		// type over the stored status. For example, status "22", type "proforma" and action
		// "KOREKTA" give "12", then "04", then "08". When nothing matches the result is empty.
		if(sTypFaktury.equalsIgnoreCase("proforma"))
			sResult="04";
		else if(sTypFaktury.equalsIgnoreCase("rozliczająca"))
			sResult="05";
		else if(sTypFaktury.equalsIgnoreCase("za bonusy"))
			sResult="06";
		
		if(sDzialanie.equalsIgnoreCase("USUNIECIE"))
			sResult="10";
		else if(sDzialanie.equalsIgnoreCase("KOREKTA"))
			sResult="08";
		
		log.debug("Typ faktury: "+sTypFaktury+", Status: "+sResult);
		return sResult;	
	}

	//---------------------------------------------------------------------------------
	/** Sprawdza status faktury o podanym numerze SAP.
	 * 
	 * @param sNrFakturySAP  nuemr faktury
	 * @return wartosc statusu
	 */

	static public String sprawdzStatusFaktury(String sNrFakturySAP) {
		String sResult = "";

		// DISTINCT can still return several rows if the number has several statuses. Only the
		// first row is used, and there is no ORDER BY, so the row order is not fixed.
		String sQuery = "SELECT DISTINCT status from pm_cust_fakt_naglowek where nr_faktury_sap = :NrFakturySAP";
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.setQuery(sQuery);
		builder.addScalar("status", StandardBasicTypes.STRING);
		Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
		hmWhereCondition.put("NrFakturySAP", sNrFakturySAP);
		builder.setParameters(hmWhereCondition);

		SQLFinder finder = FinderFactory.getSQLFinder();
		List<Map<String,Object>> listOfMaps = finder.find(builder);//to find all records
		// An empty string is returned when no row matches.
		if(listOfMaps != null && listOfMaps.size() > 0){
			Map<String,Object> mapOfData = listOfMaps.get(0);
			sResult = (String) mapOfData.get("status");
		}
		return sResult;
	}


	
	
	
	//---------------------------------------------------------------------------------
	//										Pobranie numeru pracownika
	//---------------------------------------------------------------------------------
	public static String setNrPracownika(String numeryZamowien)
	{		
		String sResult="";
		DBManagement dbM=new DBManagement();
		// Null or empty input returns an empty string without any query.
		if(numeryZamowien==null || numeryZamowien.compareTo("")==0)
				sResult="";
		else {
			//konwersja
			String[] numeryTemp=numeryZamowien.split(";",-1);
			//wykonaj zapytanie
			String sQuery="SELECT DISTINCT uzytkownik FROM pm_cust_zamowienia WHERE nr_zamowienia=:numerZamowienia";
			sQuery=sQuery.replace("@numery@", numeryZamowien);
			SQLBuilder builder = new SQLBuilder(sQuery);
			builder.setQuery(sQuery);
			builder.addScalar("uzytkownik", StandardBasicTypes.STRING);
			Map<String,Object> hmWhereCondition = new HashMap<String,Object>();
			// Only the first entry of the semicolon-split list is bound. For example, "Z1;Z2"
			// looks up the user of Z1 only.
			hmWhereCondition.put("numerZamowienia", numeryTemp[0]);
			builder.setParameters(hmWhereCondition);

			SQLFinder finder = FinderFactory.getSQLFinder();
			List<Map<String,Object>> listOfMaps = finder.find(builder);//to find all records
			if(listOfMaps != null && listOfMaps.size() > 0){
				UserService userService = ServiceFactory.getUserService();				
				String temp=(String) listOfMaps.get(0).get("uzytkownik");
				// The login is a fixed domain prefix plus the stored name with its first two
				// characters upper-cased and the rest lower-cased. For example, "abcdef" becomes
				// prefix + "ABcdef". A name shorter than two characters makes substring throw.
				String pobranyUzytkownik="ANIMEX/".concat(temp.substring(0, 2).toUpperCase()).concat(temp.substring(2).toLowerCase());
				String danePobranegoUzytkownika=Tools.GetRealUserName(pobranyUzytkownik); 
				
				User user = userService.getUser(pobranyUzytkownik, new String[0]);
				
				// If GetRealUserName returns its input unchanged, the name counts as unresolved,
				// and the lower-cased login is tried. If that also stays unresolved, "Brak" is
				// returned. Otherwise the number of the user fetched with the mixed-case login is
				// returned, even when only the lower-case retry resolved.
				if(pobranyUzytkownik.compareTo(danePobranegoUzytkownika)==0){
					pobranyUzytkownik=pobranyUzytkownik.toLowerCase();
					danePobranegoUzytkownika=Tools.GetRealUserName(pobranyUzytkownik);
					if(pobranyUzytkownik.compareTo(danePobranegoUzytkownika)==0){
						log.debug("brak uzytkownika w systemie WF");
						sResult="Brak";
					}
					else
						sResult=user.getNumber();
				}
					else
						sResult=user.getNumber();			
					
			}

		}
		// The result stays empty when no order row is found.
		return sResult;
	}
	
	
	
	//---------------------------------------------------------------------------------
	//						Procedury dodaqnia zamowien do zgloszenia
	//---------------------------------------------------------------------------------
	
		
	private static String differenceList(ArrayList<String> list1, String sZam2) {
		
		// Compares the first stored order string with the current one. Null inputs or equal
		// strings give "". An empty stored value returns the whole current string. A current
		// string that extends the stored one after ";" returns the tail, so "A;B" against "A;B;C"
		// gives "C". Any other case falls back to addedOrders.
		String newZam = "";
		String sZam1="";
		if (list1 == null || sZam2 ==null) {
			log.debug("rozmiar taki sam - nie dodano nowych zamowien");
			return "";
		} else {
			log.debug("Szukam dodanych zamowien");
			
			sZam1 = list1.isEmpty() ? "" : list1.get(0);
			log.debug(sZam1);
			log.debug(sZam2);

			if (sZam1.equals("")) {
				newZam = sZam2;
			} else {
				if(sZam1.equals(sZam2))
					newZam = "";
				else if (sZam2.startsWith(sZam1 + ";"))
					newZam = sZam2.substring(sZam1.length() + 1);
				else
					newZam = addedOrders(sZam1, sZam2);

			}
		}
		return newZam;
	}
	
	private static String addedOrders(String sZam1, String sZam2) {
		// Returns the non-empty entries of sZam2 that do not appear in sZam1, in sZam2 order and
		// joined by ";". For example, "A;B" against "B;C;A;D" gives "C;D". Repeated new entries
		// are kept.
		List<String> stare = Arrays.asList(sZam1.split(";", -1));
		String sResult = "";
		for (String zam : sZam2.split(";", -1))
			if (!zam.equals("") && !stare.contains(zam))
				sResult = sResult.equals("") ? zam : sResult + ";" + zam;
		return sResult;
	}
	
	/**
	 * Runs the given query with :processId bound. The list holds at most the first row's
	 * nr_zamowienia, and later rows only count toward the logged size.
	 */
	private static ArrayList<String> getOrderFromActivity(String sProcessId, String sQuery) {
		log.debug("processId: " + sProcessId);
		SQLBuilder builder = new SQLBuilder(sQuery);
		builder.addScalar("nr_zamowienia", StandardBasicTypes.STRING);

		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		hmWhereCondition.put("processId", sProcessId);
		builder.setParameters(hmWhereCondition);

		SQLFinder finder = FinderFactory.getSQLFinder();

		List<Map<String, Object>> listOfMaps = finder.find(builder);
		log.debug("size: " + listOfMaps.size());
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < listOfMaps.size(); i++) {
			Map<String, Object> map = listOfMaps.get(i);

				if (i == 0) {
					log.debug("nr_zamowienia: " + map.get("nr_zamowienia"));
					list.add((String) map.get("nr_zamowienia"));
				}

		}
		return list;
	}
	
	public static String getAddOrders(String sProcessId, String sNrZamowienia)
	{
		// Orders from ZamowieniaEksportNr2 take priority. ZamowieniaEksportNr1 is queried only
		// when the first query yields no row.
		ArrayList<String> listExpImpExp=getOrderFromActivity(sProcessId,"select nr_zamowienia from dbo.ZamowieniaEksportNr2(:processId)");
		
		//sprawdz czy cokolwiek zostalo podpiete
		ArrayList<String> listWyj;
		if(listExpImpExp.isEmpty()){
			log.debug("Nie znaleziono zamowien podpietych na etapie wyjasnienia rozbieznosci - szukam zamowien z wczesniejszych etapow");
			listWyj=getOrderFromActivity(sProcessId,"select nr_zamowienia from dbo.ZamowieniaEksportNr1(:processId)");
		}
		else
		{
			listWyj = listExpImpExp;
		}
		// The first entry of whichever list was chosen is compared with the passed order string.
		return differenceList(listWyj,sNrZamowienia);
	}
	
	
	
	
//---------------------------------------------------------------------------------
}
