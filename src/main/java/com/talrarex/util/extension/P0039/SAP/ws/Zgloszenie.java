/*
 * Builds a purchase-demand request from form fields and sends it through the generated Axis2 SOAP
 * stub, then copies the reply into the shared interface object. ZgloszenieZapotrzebowania first
 * sets credentials from getAuthUser on a new stub. It then asks uzupelnijDaneZapotrzebowania for
 * the request, which returns null when no item line qualifies. Only a non-null request is sent,
 * and displayResponse turns the reply into status fields and comments. The SAPInterfaceObjectZ
 * passed in collects status, comments and item numbers from all three steps, and its status is set
 * to ERROR on any exception.
 */
package com.talrarex.util.extension.P0039.SAP.ws;

import com.talrarex.services.P0039.IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub;
import com.talrarex.util.extension.P0039.SAP.SAPDataTable.TableMethods.SelectMethods;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceTools;
import com.talrarex.util.extension.P0039.SAP.interfaces.SAPInterfaceVariableZgloszenie;
import com.talrarex.util.extension.P0039.Tools.DataTools.DataCheck;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class Zgloszenie {
	/**
	 * One static logger is shared by every method, because the class has no instance state.
	 */
	private static Logger log = org.apache.log4j.Logger
			.getLogger(Zgloszenie.class);

	/**
	 * Entry point. Any exception from building, sending or reading the reply is recorded on the
	 * interface object and rethrown as a new Exception that carries only the message text.
	 */
	public static void ZgloszenieZapotrzebowania(
			SAPInterfaceObjectZ sapInterfaceObject, String sProcessId,
			String sActivityId, String NrZapotrzSAP, String Ilosc,
			String JednMiary, String Material, String NrMPK, String NrZlecenia,
			String Opis, String Waluta, String WartoscNetto, String Zlecajacy,
			String DaneDostawcy, String DataRealizacji,
			String MiejsceDostawyNazwa, String MiejsceDostawyUlica,
			String MiejsceDostawyMiasto, String MiejsceDostawyKodPocztowy,
			String MiejsceDostawyKraj, String NrDostawcy, String Kod_poczt,
			String Kraj, String Miasto, String Nazwa, String Ulica,
			String Zaklad, String StatusLinii, String ZmianaSAP,
			boolean czyPierwszyEksport, String NumerPozycji,
			String TypDekretacji, String KontoKG, String grupa_dekretacji,
			String DataDostawy, String wyjasnienie, String ZakupAwaryjny,
			boolean czy_agri) throws Exception {
		log.trace("******************* WEBSERVICE - ZGLOSZENIE ZAPOTRZEBOWANIA **************************");
		try {

			// A new stub is created on each call, so options such as the authenticator never carry
			// over between calls.
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub service = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub();
			log.debug("Pobieram uzytkownika do autoryzacji");
			// The authenticator must be set on the client options before the operation is invoked,
			// or the request goes out without credentials.
			service._getServiceClient().getOptions()
					.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",
							getAuthUser());
			log.debug("Pobieranie uzytkownika uzytkownika do autoryzacji - zakonczone");

			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQE zgloszZapotrzREQE = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQE();
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQ zgloszZapotrzREQ = uzupelnijDaneZapotrzebowania(
					sapInterfaceObject, NrZapotrzSAP, Ilosc, JednMiary,
					Material, NrMPK, NrZlecenia, Opis, Waluta, WartoscNetto,
					Zlecajacy, DaneDostawcy, DataRealizacji,
					MiejsceDostawyNazwa, MiejsceDostawyUlica,
					MiejsceDostawyMiasto, MiejsceDostawyKodPocztowy,
					MiejsceDostawyKraj, NrDostawcy, Kod_poczt, Kraj, Miasto,
					Nazwa, Ulica, Zaklad, StatusLinii, ZmianaSAP,
					czyPierwszyEksport, NumerPozycji, TypDekretacji, KontoKG,
					grupa_dekretacji, DataDostawy, wyjasnienie, ZakupAwaryjny,
					czy_agri);
			// A null request means no line qualified or building failed. In that case nothing is
			// sent and the method returns normally; any error status was already set while
			// building.
			if (zgloszZapotrzREQ != null) {
				zgloszZapotrzREQE.setZgloszZapotrzREQ(zgloszZapotrzREQ);
				log.debug("Ustawianie parametrow zakonczone");

				log.debug("Proba wywolania  webservice - Zgloszenie zapotrzebowan");
				IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzRESE res = service
						.IF_MPM_ZAPOTRZEBOWANIE_OUT(zgloszZapotrzREQE);
				log.debug("Wywolanie webservice Zgloszenie zapotrzebowan - zakonczone powodzeniem - przetwarzam odpowiedz");

				// Only a successful call reaches here, so the reply's document number and messages
				// are written only after a send.
				displayResponse(sapInterfaceObject, res);
			} else {
				log.error("Brak danych do wyslania");
			}
		} catch (Exception e) {
			// The raw exception message is passed through checkSAPResponse before it is stored, so
			// the caller sees the processed text rather than the raw one.
			sapInterfaceObject.setsStatus("ERROR");
			String sTempComments = e.getMessage();
			sTempComments = SAPInterfaceTools.checkSAPResponse(sTempComments);
			sapInterfaceObject.addComments(sTempComments);
			log.error(e.getMessage(), e);

			throw new Exception(e.getMessage());
		}
		log.trace("******************* WEBSERVICE - ZGLOSZENIE ZAPOTRZEBOWANIA - END **************************");
	}

	/******************************************************************************
	 * uzupelnijDaneZapotrzebowania
	 *
	 * Metoda przygotowuje dane do wyslania metoda Zgloszenie Zapotrzebowania.
	 * Pola pozycji zawieraja wartosci rozdzielone ";" - pozycje sa ustawiane
	 * w zaleznosci od statusu linii. Bledy walidacji trafiaja do komentarzy
	 * obiektu interfejsu; gdy zadna pozycja nie zostanie wyslana, zwracany
	 * jest null.
	 ******************************************************************************/
	private static IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQ uzupelnijDaneZapotrzebowania(
			SAPInterfaceObjectZ sapInterfaceObject, String NrZapotrzSAP,
			String Ilosc, String JednMiary, String Material,
			String NumeryMPKZlecPSPSklad, String NrZlecenia, String Opis,
			String Waluta, String WartoscNetto, String Zlecajacy,
			String SugerowanyDostawca, String DataRealizacji,
			String MiejsceDostawyNazwa, String MiejsceDostawyUlica,
			String MiejsceDostawyMiasto, String MiejsceDostawyKodPocztowy,
			String MiejsceDostawyKraj, String NrDostawcy, String Kod_poczt,
			String Kraj, String Miasto, String Nazwa, String Ulica,
			String Zaklad, String StatusLinii, String ZmianaSAP,
			boolean czyPierwszyEksport, String NumerPozycji,
			String TypDekretacji, String KontoKG, String GrupaDekretacji,
			String DataDostawy, String Wyjasnienie, String ZakupAwaryjny,
			boolean czyAgri) {
		StringBuffer sb = new StringBuffer();
		String sTempMessage = "";
		String sPattern = "yyyy-MM-dd";

		// Each per-line field is split with limit -1 so trailing empty entries are kept and index
		// i refers to the same line in every array. For example, "2;;5" gives three entries and
		// "a;" gives two. These splits run before the try block, so a null field throws straight
		// to the caller's catch.
		String ilosc[] = Ilosc.split(";", -1);
		String jednMiary[] = JednMiary.split(";", -1);
		String material[] = Material.split(";", -1);
		String numery[] = NumeryMPKZlecPSPSklad.split(";", -1);
		String opis[] = Opis.split(";", -1);
		String wartoscNetto[] = WartoscNetto.split(";", -1);
		String statusLinii[] = StatusLinii.split(";", -1);
		String zmianaSAP[] = ZmianaSAP.split(";", -1);
		String numerPozycji[] = NumerPozycji.split(";", -1);
		String typdekretacji[] = TypDekretacji.split(";", -1);
		
		

		log.debug("czy_agri: " + czyAgri);
		// A null group or delivery date becomes "", which splits into one empty entry. It is read
		// only for agri lines and then fails the validity checks instead of throwing.
		if (GrupaDekretacji == null) {
			GrupaDekretacji = "";
		}
		log.debug("GrupaDekretacji: " + GrupaDekretacji);
		String grupaDekretacji[] = GrupaDekretacji.split(";", -1);

		if (DataDostawy == null) {
			DataDostawy = "";
		}
		log.debug("DataDostawy: " + DataDostawy);
		String dataDostawy[] = DataDostawy.split(";", -1);
		
		int NrLinii = 0;
		// The quantity list decides how many lines are processed. A shorter list elsewhere throws
		// ArrayIndexOutOfBoundsException, which the catch below turns into an ERROR status and a
		// null request.
		int iSize = ilosc.length;
		int iLiczbaWyslanychPozycji = 0;

		StringBuffer nrpoz = new StringBuffer();

		IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQ zgloszZapotrzREQ = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzREQ();
		log.debug("numer zapotrzebowanie SAP = " + NrZapotrzSAP);

		try {
			if (NrZapotrzSAP != null && !NrZapotrzSAP.equals("")) {
				log.debug("Ustawiam numer zgloszenia zapotrzebowania: "
						+ NrZapotrzSAP);
				zgloszZapotrzREQ.setNrZapotrzSAP(NrZapotrzSAP);
			}
			// For agri the completion date is always the fixed far-future 9999-12-31 and
			// DataRealizacji is ignored.
			if (czyAgri) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern);
				Date data_rel_date = dateFormat.parse("9999-12-31");
				zgloszZapotrzREQ.setDataRealizacji(data_rel_date);
			} else {
				// The DataCheck methods return an empty string for valid input and otherwise the
				// error text. Errors are collected in sb rather than thrown, so one bad field does
				// not stop the rest.
				if ((sTempMessage = DataCheck.isValidDate(DataRealizacji,
						sPattern)).equals("")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(sPattern);
					Date data_rel_date = dateFormat.parse(DataRealizacji);
					log.debug("DataRealizacji: " + DataRealizacji);
					zgloszZapotrzREQ.setDataRealizacji(data_rel_date);
				} else {
					sb.append("\nDataRealizacji: ");
					sb.append(sTempMessage);
				}
			}
			if (!czyAgri) {
				// A one-element array is used as an out-parameter so setMiejsceDostawy can hand
				// back its validation message alongside the address object.
				String sMessageTemp[] = new String[1];
				IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.MiejsceDost miejsceDost = null;
				miejsceDost = SAPInterfaceVariableZgloszenie.setMiejsceDostawy(
						sMessageTemp, MiejsceDostawyKodPocztowy,
						MiejsceDostawyKraj, MiejsceDostawyMiasto,
						MiejsceDostawyNazwa, MiejsceDostawyUlica);
				if (sMessageTemp[0].equals("")) {
					log.debug("miejsceDost: " + miejsceDost);
					zgloszZapotrzREQ.setMiejsceDostawy(miejsceDost);
				} else {
					sb.append("\nMiejsceDost: ");
					sb.append(sMessageTemp[0]);
				}
			}
			if ((sTempMessage = DataCheck.isValidString(NrDostawcy)).equals("")) {
				log.debug("NrDostawcy: " + NrDostawcy);
				zgloszZapotrzREQ.setNrDostawcy(NrDostawcy);
			} else {
				sb.append("\nNrDostawcy: ");
				sb.append(sTempMessage);
			}
			log.debug("ZakupAwaryjny: " + ZakupAwaryjny);
			// Only "tak", in any case, marks the purchase as urgent. The explanation text is
			// attached only in that case, and the flag is sent as the strings "True" or "False".
			if (ZakupAwaryjny != null && ZakupAwaryjny.equalsIgnoreCase("tak")) {
				zgloszZapotrzREQ.setZakupAwar("True");
				zgloszZapotrzREQ.setTekst(Wyjasnienie);
			} else {
				zgloszZapotrzREQ.setZakupAwar("False");
			}
			// This flag makes the supplier address go on the first sent line only.
			boolean czyDostawcaWyslany = false;
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Pozycje_type0 pozycjeType0 = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Pozycje_type0();
			for (int i = 0; i < iSize; i++) {
				IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.PozycjaZgloszenia pozZglosz = new IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.PozycjaZgloszenia();
				if ((czyPierwszyEksport
						&& !statusLinii[i].equalsIgnoreCase("ODRZUCONA") && !statusLinii[i]
						.equalsIgnoreCase("USUNI\u0118TA"))
						|| (!czyPierwszyEksport
								&& zmianaSAP[i].equalsIgnoreCase("TAK")
								&& !statusLinii[i]
										.equalsIgnoreCase("ODRZUCONA") && !statusLinii[i]
								.equalsIgnoreCase("USUNI\u0118TA"))) {
					// The address is sent only when no supplier number is given. It is joined as
					// postal code;country;city;name;street, and the flag is set even if validation
					// fails, so no later line retries it.
					if (NrDostawcy.equals("") && !czyDostawcaWyslany) {

						StringBuffer sbd = new StringBuffer();
						sbd.append(Kod_poczt);
						sbd.append(";");
						sbd.append(Kraj);
						sbd.append(";");
						sbd.append(Miasto);
						sbd.append(";");
						sbd.append(Nazwa);
						sbd.append(";");
						sbd.append(Ulica);

						String DaneDostawcy = sbd.toString();
						log.debug("DaneDostawcy: " + DaneDostawcy);
						if ((sTempMessage = DataCheck
								.isValidString(DaneDostawcy)).equals("")) {
							pozZglosz.setDaneDostawcy(DaneDostawcy);
						} else {
							sb.append("\nDaneDostawcy: ");
							sb.append(sTempMessage);
						}
						czyDostawcaWyslany = true;
					}
					log.debug("Zaklad: " + Zaklad);
					if ((sTempMessage = DataCheck.isValidString(Zaklad))
							.equals("")) {
						log.debug("Zaklad: " + Zaklad);
						// The plant code is cut to its first four characters, so "1011 xyz"
						// becomes "1011".
						if (Zaklad.length() >= 4) {
							Zaklad = Zaklad.substring(0, 4);
						}
						log.debug("Zaklad substr(0,4) = " + Zaklad);
						if (czyAgri) {
							pozZglosz.setZaklad(Zaklad);
						} else if ((sTempMessage = SelectMethods
								.pobierzZaklad(Zaklad)).equals(Zaklad)) {
							log.debug("Zaklad: " + Zaklad);
							if (Zaklad.equals("1011")) {
								Zaklad = "1010";
							}
							log.debug("Zaklad z formularza = " + Zaklad);
							pozZglosz.setZaklad(Zaklad);
						} else {
							log.debug("Zaklad pobrany z Bazy = " + sTempMessage);
							sb.append("\nZaklad: ");
							sb.append(sTempMessage);
						}
					} else {
						log.debug("else zaklad = " + sTempMessage);
						sb.append("\nZaklad: ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck.isValidNumber(ilosc[i]))
							.equals("")) {
						log.debug("ilosc[i]: " + ilosc[i]);
						IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Ilosc_type1 iloscType1 = SAPInterfaceVariableZgloszenie
								.setIloscTypeZapotrzebowanie(ilosc[i]);
						pozZglosz.setIlosc(iloscType1);

					} else {
						sb.append("\nIlosc: ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck
							.isValidString(typdekretacji[i])).equals("")) {
						log.debug("typdekretacji[i]: " + typdekretacji[i]);
						if ( czyAgri && typdekretacji[i].equalsIgnoreCase("Z") ) {
							// dla agri typ dekretacji "Z" przesylany jest jako pusty
							pozZglosz.setTypDekretacji("");
						} else {
							pozZglosz.setTypDekretacji(typdekretacji[i]);
						}
					} else {
						sb.append("\nTypDekretacji: ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck.isValidString(jednMiary[i]))
							.equals("")) {
						log.debug("jednMiary[i]: " + jednMiary[i]);
						pozZglosz.setJednMiary(jednMiary[i]);
					} else {
						sb.append("\nJednMiary: ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck.isValidString(material[i]))
							.equals("")) {
						log.debug("material[i]: " + material[i]);
						pozZglosz.setMaterial(material[i]);
					} else {
						sb.append("\nMaterial: ");
						sb.append(sTempMessage);
					}
					String sPozycja = "";
					if (czyPierwszyEksport) {
						if ((sTempMessage = DataCheck
								.isValidString(String.valueOf(NrLinii)))
								.equals("")) {
							sPozycja = String
									.format("%05d", (NrLinii++ * 10 + 10))
									.toString();
							log.debug("sPozycja: " + sPozycja);
							pozZglosz.setNrPozycji(sPozycja);
							nrpoz.append(sPozycja);
							nrpoz.append(";");
						} else {
							sb.append("\nNrPozycji: ");
							sb.append(sTempMessage);
						}

					} else {
						log.debug("numerPozycji[i]: " + numerPozycji[i]);
						pozZglosz.setNrPozycji(numerPozycji[i]);
					}
					// The order number starts empty on every line and is filled only by the agri
					// "Zlecenie CO" branch below.
					pozZglosz.setNrZlecenia("");
					if ((sTempMessage = DataCheck.isValidString(opis[i]))
							.equals("")) {
						log.debug("opis[i]: " + opis[i]);
						pozZglosz.setOpis(opis[i]);
					} else {
						sb.append("\nOpis ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck.isValidString(Waluta))
							.equals("")) {
						log.debug("Waluta: " + Waluta);
						pozZglosz.setWaluta(Waluta);
					} else {
						sb.append("\nWaluta: ");
						sb.append(sTempMessage);
					}
					if ((sTempMessage = DataCheck
							.isValidNumber(wartoscNetto[i])).equals("")) {
						log.debug("wartoscNetto[i]: " + wartoscNetto[i]);
						pozZglosz.setWartoscNetto(wartoscNetto[i]);
					} else {
						sb.append("\nWartoscNetto: ");
						sb.append(sTempMessage);
					}
					log.debug(Zlecajacy);
					if ((sTempMessage = DataCheck.isValidString(Zlecajacy))
							.equals("")) {
						// A "domena/" prefix is removed, so "domena/abc" is sent as "abc".
						// Zlecajacy itself is reassigned, so later lines see the stripped value.
						String sDomena = "domena/";
						if (Zlecajacy.indexOf(sDomena) != -1) {
							Zlecajacy = Zlecajacy.replace(sDomena, "");
						}
						log.debug("Zlecajacy: " + Zlecajacy);
						pozZglosz.setZlecajacy(Zlecajacy);
					} else {
						sb.append("\nZlecajacy: ");
						sb.append(sTempMessage);
					}

					if (!czyAgri) {
						if ((sTempMessage = DataCheck.isValidString(numery[i]))
								.equals("")) {
							log.debug("nrMPK[i]: " + numery[i]);
							pozZglosz.setNrMPK(numery[i]);

						} else {
							sb.append("\nNrMPK: ");
							sb.append(sTempMessage);
						}
					} else {
						// For agri, the line's number goes into exactly one field chosen by its
						// posting group. An unknown group leaves all four fields unset without
						// reporting an error.
						if ((sTempMessage = DataCheck.isValidString(numery[i]))
								.equals("")) {
							log.debug("Numer[i]: " + numery[i]
									+ ", grupaDekretacji[i]: "
									+ grupaDekretacji[i]);
							if (grupaDekretacji[i].equals("MPK")) {
								pozZglosz.setNrMPK(numery[i]);
							} else if (grupaDekretacji[i]
									.equals("Element PSP")) {
								pozZglosz.setNrPSP(numery[i]);
							} else if (grupaDekretacji[i].equals("Zapas")) {
								pozZglosz.setSklad(numery[i]);
							} else if (grupaDekretacji[i].equals("Zlecenie CO")) {
								pozZglosz.setNrZlecenia(numery[i]);
							}

						} else {
							sb.append("\nNumer: ");
							sb.append(sTempMessage);
						}
						// The delivery date is checked in yyyy-MM-dd form and sent as yyyyMMdd, so
						// the dashes are simply dropped.
						if ((sTempMessage = DataCheck.isValidDate(
								dataDostawy[i], sPattern)).equals("")) {
							
							SimpleDateFormat inDateFormat = new SimpleDateFormat(
									"yyyy-MM-dd");
							Date dataDost = inDateFormat.parse(dataDostawy[i]
									.trim());
							SimpleDateFormat outDateFormat = new SimpleDateFormat(
									"yyyyMMdd");
							log.debug("dataDostawy[i]: " + dataDostawy[i]);
							log.debug("outDateFormat: "
									+ outDateFormat.format(dataDost));
							pozZglosz.setDataDost(outDateFormat.format(dataDost));
							log.debug(pozZglosz.getDataDost());
						}else {
							sb.append("\nDataDostawy: ");
							sb.append(sTempMessage);
						}
					}
					// A line counts as sent once it reaches here, even if some of its fields
					// failed validation and were left unset.
					pozycjeType0.addPozycja(pozZglosz);
					iLiczbaWyslanychPozycji++;
					log.debug("Pozycja do wyslania");

				} else {
					// Skipped lines still add an empty slot to nrpoz, so the stored numbers stay
					// aligned with the input lines, as in "00010;;00020".
					nrpoz.append("");
					nrpoz.append(";");
					log.debug("Pozycja ze wzgledu na status Odrzucona zostala pominieta");
				}
			}

			zgloszZapotrzREQ.setPozycje(pozycjeType0);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			sapInterfaceObject.setsStatus("ERROR");
			sapInterfaceObject.addComments(e.getMessage());
			iLiczbaWyslanychPozycji = 0;
		} finally {
			// Validation messages are saved even when the request is still sent, because they do
			// not block sending.
			if (sb.length() != 0) {
				sapInterfaceObject.addComments(sb.toString());
			}
			if (iLiczbaWyslanychPozycji == 0) {
				zgloszZapotrzREQ = null;
				log.error("brak danych do wyslania");
			}
			// The trailing separator is removed, so "00010;;00020;" is stored as "00010;;00020".
			// This also runs after an exception, storing whatever numbers were built so far.
			if (czyPierwszyEksport) {
				String NrPozycji = nrpoz.toString();
				if (NrPozycji.endsWith(";")) {
					NrPozycji = NrPozycji.substring(0, NrPozycji.length() - 1);
				}
				sapInterfaceObject.setNrPozycji(NrPozycji);
			}
		}
		return zgloszZapotrzREQ;
	}

	/******************************************************************************
	 * displayResponse
	 *
	 * Przenosi numer dokumentu, status i komunikaty z odpowiedzi SAP do
	 * obiektu interfejsu.
	 ******************************************************************************/
	public static void displayResponse(
			SAPInterfaceObjectZ sapInterfaceObject,
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzRESE res) {

		// Messages and per-line statuses gathered here are added as one comment after the
		// document-number comment.
		StringBuffer sb = new StringBuffer();

		String NrDoc = "";
		String Status = "";

		try {
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.ZgloszZapotrzRES zapotrzRES = res
					.getZgloszZapotrzRES();

			log.debug("Tworze komunikat zwrotny");
			NrDoc = zapotrzRES.getNrDoc();
			log.debug("NrDoc: " + NrDoc);
			Status = zapotrzRES.getStatus();
			log.debug("Status: " + Status);

			sapInterfaceObject.setNrZapotrzebowaniaSAP(NrDoc);
			sapInterfaceObject.setStatusEKsportuSAP(Status);

			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Komunikaty_type0 komunikatyType0 = zapotrzRES
					.getKomunikaty();
			if (komunikatyType0 != null) {
				String[] komunikaty = komunikatyType0.getKomunikat();
				// Each message from the reply becomes its own line in the comment.
				for (int i = 0; i < komunikaty.length; i++) {
					String sKomunikat = komunikaty[i];
					log.debug(sKomunikat);
					sb.append(sKomunikat).append("\n");
				}
			} else {
				log.error("Brak komunikat\u00f3w z SAP");
			}
			IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.StatusPozycji_type0 statusPozycjiType0 = zapotrzRES
					.getStatusPozycji();
			if (statusPozycjiType0 != null) {
				IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Pozycja_type0 pozycjaType0[] = statusPozycjiType0
						.getPozycja();
				// Each line status adds three lines: the item number, its description and its
				// status.
				for (int j = 0; j < pozycjaType0.length; j++) {
					IF_MPM_ZAPOTRZEBOWANIE_OUTServiceStub.Pozycja_type0 pozycjaStatus = pozycjaType0[j];
					log.debug(pozycjaStatus.getNrPozycji());
					log.debug(pozycjaStatus.getOpis());
					log.debug(pozycjaStatus.getStatus());

					sb.append(pozycjaStatus.getNrPozycji()).append("\n");
					sb.append(pozycjaStatus.getOpis()).append("\n");
					sb.append(pozycjaStatus.getStatus()).append("\n");
				}
			} else {
				log.error("Brak informacji o statusach na poszczeg\u00f3lnych pozycjach zapotrzebowania SAP");
			}

		} finally {
			// A missing, empty or literal "null" document number or status is replaced with
			// "brak". This happens in finally, so it also applies when reading the reply throws.
			if (NrDoc == null || NrDoc.equals("")
					|| NrDoc.equalsIgnoreCase("null")) {
				NrDoc = "brak";
			}
			if (Status == null || Status.equals("")
					|| Status.equalsIgnoreCase("null")) {
				Status = "brak";
			}
			log.debug("nrDoc: " + NrDoc + ", Status: " + Status);
			StringBuffer sb2 = new StringBuffer();
			sb2.append("Nr zapotrzebowania: ").append(NrDoc);
			sapInterfaceObject.addComments(sb2.toString());
			if (sb.length() > 0) {
				sapInterfaceObject.addComments(sb.toString());
			}

			// The number set earlier in the try block is overwritten with this normalized value,
			// so the stored number is never empty or null.
			sapInterfaceObject.setNrZapotrzebowaniaSAP(NrDoc);

		}
	}

	/**
	 * Credentials come from the Shark engine properties SOAPUSERNAME and SOAPPASSWORD, and only
	 * the username is logged. Preemptive mode sends them with the first request instead of waiting
	 * for a challenge.
	 */
	public static HttpTransportProperties.Authenticator getAuthUser() {
		HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
		String username = Shark.getInstance().getProperties()
				.getProperty("SOAPUSERNAME");
		String password = Shark.getInstance().getProperties()
				.getProperty("SOAPPASSWORD");
		log.debug("login: " + username);
		auth.setUsername(username);
		auth.setPassword(password);
		auth.setPreemptiveAuthentication(true);
		return auth;
	}
}
