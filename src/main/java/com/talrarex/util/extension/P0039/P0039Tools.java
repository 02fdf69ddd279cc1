/*
 * Static helpers for workflow scripts: number rounding and formatting, Shark transaction handling,
 * lookups of users, roles, positions, units, suppliers and orders, invoice payment dates, and
 * picking an approver for a cost centre. Most lookups follow one pattern: build a native query
 * with named parameters in an SQLBuilder, register each selected column as a String scalar, bind a
 * parameter map, run it through the SQLFinder, and read each row as a map keyed by the scalar
 * aliases. The only shared state is the logger and the three DecimalFormat constants. A Shark
 * transaction from setSharkTransaction is meant to be finished with commitSharkTransaction, which
 * also releases it.
 */
package com.talrarex.util.extension.P0039;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.database.CommentsTable;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.transaction.annotation.Transactional;

public class P0039Tools
{
    private static Logger log = Logger.getLogger( P0039Tools.class );

    /**
     * Patterns with a fixed number of decimal places: DF_KURS writes four (used by format4),
     * DF_KWOTA writes two (used by format2), and DF_ILOSC writes whole numbers.
     */
    private static final DecimalFormat DF_KURS = new DecimalFormat( "0.0000" );
    private static final DecimalFormat DF_KWOTA = new DecimalFormat( "0.00" );
    private static final DecimalFormat DF_ILOSC = new DecimalFormat( "0" );

    /**
     * An empty string counts the same as null, so callers need only this one check for "no value".
     */
    public static boolean isNullOrEmpty( String sTest )
    {
        return sTest == null || sTest.length() < 1;
    }

    /**
     * Rounds half up to two places first, then formats. For example, 3.14159 is rounded to 3.14
     * and printed as "3.14". A null amount gives "" rather than throwing an exception.
     */
    public static String format2( Double liczba )
    {
        if ( liczba == null )
            return "";
        return DF_KWOTA.format( round2( liczba ) );
    }

    /**
     * Same as format2 but with four places. For example, 3.14159 is rounded to 3.1416 and printed
     * as "3.1416". A null value gives "".
     */
    public static String format4( Double liczba )
    {
        if ( liczba == null )
            return "";
        return DF_KURS.format( round4( liczba ) );
    }

    public static double round2( double liczba )
    {
        // Scales by 100, rounds to the nearest long, and divides back as a double. For example,
        // 3.14159 gives 314.159, which rounds to 314 and returns 3.14.
        return (double) Math.round( liczba * 100 ) / 100;
    }

    public static double round4( double liczba )
    {
        // Scales by 10000 instead of 100. For example, 3.14159 gives 31415.9, which rounds to
        // 31416 and returns 3.1416.
        return (double) Math.round( liczba * 10000 ) / 10000;
    }

    /**
     * Metoda pobiera przełożonego użytkownika.
     * @param userid
     *          Nazwa użytkownika.
     * @return Przełożony użytkownika.
     */
    public static List<String> getUserSuperior( String userid )
    {
        // The result is never null. A null or empty login, or a lookup failure, gives an empty
        // list, or the names collected before the failure.
        List<String> alUsers = new ArrayList<String>();
        if( (userid != null) && ( userid.compareTo( "" ) != 0 ) )
        {
            try 
            {
                PositionFinder ps = FinderFactory.getPositionFinder();
                // The fetch paths load each higher position and its user along with the positions,
                // so the getters in the loop can be read without further lookups.
                List<Position> alUserPositions = ps.findByUserName( userid, new String[] { "higherPosition", "higherPosition.user" } );
                for(int x = 0; x < alUserPositions.size(); x++ )
                {
                    Position position = alUserPositions.get(x);
                    // Top-level positions have no higher position and add nothing. A user with
                    // several positions can yield the same superior more than once, because
                    // duplicates are not removed.
                    if( position.getHigherPosition() != null )
                    {
                        String sSuperior = position.getHigherPosition().getUser().getUserName();
                        alUsers.add( sSuperior );
                    }

                }
            }
            catch (Exception e)
            {
                log.warn("Błąd pobierania informacji o przełożonym dla użytkownika: " + userid + " Exception:" + e.getLocalizedMessage(), e);
            }
        }
        // Sorting gives a stable alphabetical order to callers, whatever order the finder returned
        // the positions in.
        Collections.sort( alUsers );
        return alUsers;
    }

    public static SharkTransaction setSharkTransaction()
    {
        // Returns null when Shark cannot create a transaction. Callers must check for null before
        // handing it to commitSharkTransaction.
        SharkTransaction st = null;
        try
        {
            // utworzenie pustej transakcji
            st = Shark.getInstance().createTransaction();
        }
        catch ( Exception e )
        {
            log.error( "Nie udało się utworzyć transakcji shark" );
        }
        return st;
    }

    public static Boolean commitSharkTransaction( SharkTransaction st )
    {

        // Stays true unless commit throws. The cleanup steps below can fail without changing the
        // result.
        Boolean answer = Boolean.valueOf( true );
        try
        {
            st.commit();
        }
        catch ( Throwable t )
        {
            answer = Boolean.valueOf( false );
            // On a failed commit, the caches are emptied before the rollback. Each step has its
            // own try, so a failure in one still lets the next one run.
            log.error( t.getMessage(), t );
            try
            {
                // zerujemy cache
                Shark.getInstance().emptyCaches( st );
            }
            catch ( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            try
            {
                st.rollback();
            }
            catch ( Exception e )
            {
                log.error( e.getMessage(), e );
            }
        }
        finally
        {
            // Runs whether or not the commit succeeded: first the processes locked by this
            // transaction are unlocked, then the transaction is released. After this call the
            // transaction object must not be used again.
            try
            {
                // odblokowywanie wszystkich zablokowanych zdarzen w tej transakcji
                Shark.getInstance().unlockProcesses( st );
            }
            catch ( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            // zwalniam sharka
            try
            {
                st.release();
            }
            catch ( Exception e )
            {
                log.error( e.getMessage(), e );
            }
        }
        return answer;
    }

    /**
     * Metoda sprawdza czy dana osoba posiada rolę o podanym pakiecie, definicji procesu i identyfikatorze.
     * 
     * @param login
     *            Login osoby, dla której sprawdzamy czy ma rolę.
     * @param idPackageRoli
     *            Id pakietu roli.
     * @param idProcessDefRoli
     *            Id definicji procesu roli.
     * @param idRoli
     *            Id roli.
     * @return TRUE jeśli osoba posiada rolę, FALSE w przeciwnym wypadku.
     */
    @SuppressWarnings("unchecked")
    @Transactional
    public static Boolean sprawdzCzyOsobaPosiadaRole(String login, String idPackageRoli, String idProcessDefRoli, String idRoli)
    {
        // A role matches only when its package id, process definition id and role id all equal the
        // arguments. Roles with a null package or process definition id are skipped, not treated
        // as wildcards.
        log.debug("sprawdzCzyOsobaPosiadaRol: login: " + login + ", packageid: " + idPackageRoli + ", processDef: " + idProcessDefRoli + ", idRoli: " + idRoli );
        UserService userService = ServiceFactory.getUserService();
        // The fetch paths load positions and their roles together with the user, so the nested
        // loops walk data already loaded. The first match returns true right away.
        User user = userService.getUser( login, new String[] { "positions", "positions.roles" } );
        Set<Position> positions = user.getPositions();
        for( Position p : positions )
        {
            log.debug( "position: " + p );
            Set<Role> roles = p.getRoles();
            for ( Role r : roles )
            {
                if( r.getPackageId() != null && r.getProcessDefId() != null
                        && r.getPackageId().equals( idPackageRoli ) && r.getProcessDefId().equals( idProcessDefRoli ) && r.getRoleId().equals( idRoli ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Metoda pobiera listę identyfikatorów dysponentów w danym obszarze.
     * @param obszar
     */
    @SuppressWarnings("unchecked")
    public static ArrayList< String > pobierzDysponentowWObszarze( String obszar )
    {
        ArrayList<String> answer = new ArrayList<String>();

        // DISTINCT applies to the (username, userid) pair. One userid therefore appears once per
        // distinct username, and the list follows username order, not userid order.
        String sQuery =  "SELECT DISTINCT username, userid FROM pm_cust_v_obszary WHERE nazwa_obszaru = :obszar ORDER BY username";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "username", StandardBasicTypes.STRING );
        builder.addScalar( "userid", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "obszar", obszar );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfMaps = finder.find( builder );

        // Only the userid column ends up in the result. An area with no rows gives an empty list.
        for ( Map< String, Object > map : listOfMaps )
        {
            answer.add( ( (String) map.get( "userid" ) ) );
        }

        return answer;
    }

    /**
     * Metoda pobiera listę identyfikatorów dysponentów w danym zakładzie.
     * @param zaklad
     */
    @SuppressWarnings("unchecked")
    public static ArrayList< String > pobierzDysponentowWZakladzie( String zaklad )
    {
        ArrayList<String> answer = new ArrayList<String>();

        // Same query shape as the area lookup, filtered on the plant symbol column instead of the
        // area name.
        String sQuery =  "SELECT DISTINCT username, userid FROM pm_cust_v_obszary WHERE zaklad_symbol = :zaklad ORDER BY username";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.setQuery( sQuery );
        builder.addScalar( "username", StandardBasicTypes.STRING );
        builder.addScalar( "userid", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "zaklad", zaklad );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfMaps = finder.find( builder );

        for ( Map< String, Object > map : listOfMaps )
        {
            answer.add( ( (String) map.get( "userid" ) ) );
        }

        return answer;
    }

    /**
     * Metoda pobiera listę identyfikatorów dysponentów w danej jednostce.
     * @param jednostka
     */
    @SuppressWarnings("unchecked")
    public static ArrayList< String > pobierzDysponentowWJednostce( String jednostka )
    {
        ArrayList<String> answer = new ArrayList<String>();

        // Same query shape as the area lookup, filtered on the unit symbol column.
        String sQuery = "SELECT DISTINCT username, userid FROM pm_cust_v_obszary WHERE jednostka_symbol = :jednostka ORDER BY username";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "username", StandardBasicTypes.STRING );
        builder.addScalar( "userid", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "jednostka", jednostka );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfMaps = finder.find( builder );

        for ( Map< String, Object > map : listOfMaps )
        {
            answer.add( ( (String) map.get( "userid") ) );
        }

        return answer;
    }

    /**
     * Metoda pobiera listę użytkowników należących do danej grupy.
     * @param nazwaGrupy - nazwa grupy
     */
    @SuppressWarnings("unchecked")
    public static Set<User> pobierzOsobyPoGrupie( String nazwaGrupy )
    {
        UserService userService = ServiceFactory.getUserService();

        log.debug("Wyszukiwania uzytkownikow o grupie = " + nazwaGrupy );

        // The empty fetch-path array loads the group without eager relations. Its users are then
        // read through getUsers, both for the debug log and for the returned set.
        UserGroup group = userService.getGroup( nazwaGrupy, new String[0] );

        Set<User> u1 = group.getUsers();

        for( User u: u1 )
        {
            log.debug("***********************************" + u.getUserName() );
        }

        return group.getUsers();
    }
    /*
     * Metoda pobiera listę użytkowników pasujących do kryteriów 
     * Rola = packageId-processDefId-roleId
     */
    @SuppressWarnings("unchecked")
    public static List<User> pobierzOsobyPoRoli( String packageId, String processDefId,
            String roleId )
    {
        RoleService rs = ServiceFactory.getRoleService();
        // The role is found by its three-part key, and users are then found by the role's own id.
        // Both lookups are needed because the finder searches by that id, not by the key parts.
        Role role = rs.getRole( packageId, processDefId, roleId );

        UserFinder uf = FinderFactory.getUserFinder();

        return uf.findByRoleId( role.getId() );

    }

    /**
     * Metoda pobiera nazwy jednostek najwyższego poziomu, do których należy dana osoba.
     * @param login
     * @return
     */
    @SuppressWarnings("unchecked")
    @Transactional
    public static ArrayList<String> pobierzJednostkiPoOsobie( String login )
            throws Exception
    {
        ArrayList<String> answer = new ArrayList<String>();

        // A login in several units can yield several top-level unit names. DISTINCT keeps each
        // name only once.
        String sQuery = "SELECT DISTINCT highestouname FROM pm_cust_v_uzytkownik WHERE userid = :val";

        SQLBuilder builder = new SQLBuilder( sQuery );
        builder.setQuery( sQuery );
        builder.addScalar( "highestouname", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", login );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        if( listOfContractors != null )
        {
            for( Map< String, Object> map : listOfContractors )
            {
                String highestouname = (String)map.get( "highestouname" );
                // Null and empty names are dropped, so the result holds only usable unit names.
                if( (highestouname != null) && (highestouname.compareTo( "" ) != 0 ) )
                {
                    log.debug( "jednostka: " + highestouname );
                    answer.add( highestouname );
                }
            }
        }

        return answer;
    }

    public static String PobierzOsobeZastepowanaWZadaniu( String idZastepujacego, String activityId )
    {
        // Stays "" when no delegation row matches or the query throws. A row whose user column is
        // null makes the result null instead.
        String answer = "";

        try
        {
            String sQuery = "SELECT userid as uzytkownik FROM pm_delegatedactivities WHERE " +
                    "activityid = :activityId AND delegateduser=:delegatedUser";

            SQLBuilder builder = new SQLBuilder( sQuery );
            builder.addScalar( "uzytkownik", StandardBasicTypes.STRING );

            Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
            hmWhereCondition.put( "delegatedUser", idZastepujacego );
            hmWhereCondition.put( "activityId", activityId );

            builder.setParameters( hmWhereCondition );

            SQLFinder finder = FinderFactory.getSQLFinder();
            List< Map< String, Object > > listOfUsers = finder.find( builder );

            // pobieramy tylko pierwszy wynik
            Iterator iterator = listOfUsers.iterator();
            if ( iterator.hasNext() )
            {
                Map< String, Object > u = (Map<String, Object>) iterator.next();
                answer = (String) u.get( "uzytkownik" );
            }
        }
        catch ( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        log.debug( "return: " + answer );
        return answer;
    }

    public static String pobierzJednostkeDlaDzialu( String idDzialu )
    {
        log.debug( "pobierzJednostkeDlaDzialu: idDzialu: " + idDzialu );
        StructureService struct = ServiceFactory.getStructureService();
        // Returns the name of the parent of the given unit, i.e. the level directly above a
        // department.
        OrganizationalUnit org1 = struct.getOrganizationalUnit( idDzialu, new String[0] );
        OrganizationalUnit higher = org1.getHigherOrganizationalUnit();
        log.debug( "return: " + higher.getName() );
        return higher.getName();
    }

/*
 * Zwraca dla każdego zadania o nazwie activityName w danym procesie
 * jego processId, activityId oraz datę ostatniej zmiany stanu (taskFinish).
 */
    public static List<Map<String,String>> FindActivitiesForProcessId(String processDefId,
                                    String processId,
                                    String activityName) throws Exception{
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        // Activities are loaded with their process relation and then filtered by exact,
        // case-sensitive name equality with activityName.
        List<Activity> activities = activityFinder.findByProcessId(processId, new String[] {"process"});
        
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        
        for (Activity activity : activities) {
            String activity_name = activity.getName();
            log.debug("Activity name = "  + activity_name);
            if(activityName.equals(activity_name)){
                Map<String,String> oneResult = new HashMap<String, String>();
                // Each result map has three entries: processId, activityId and taskFinish.
                // taskFinish is the time of the activity's last state change, formatted as
                // yyyy-MM-dd HH:mm:ss.
                Date lastStateTime = activity.getLastStateTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String taskFinish = sdf.format(lastStateTime);
                String proc_id = activity.getProcessId();
                String act_id = activity.getActivityId();
                log.debug("Pobrany activity id = " + act_id + " taskFinish " + taskFinish);
                oneResult.put("processId", proc_id);
                oneResult.put("activityId", act_id);
                oneResult.put("taskFinish", taskFinish);
                results.add(oneResult);
            }
        }
        
        return results;        
    }
    
    public static void loadXPDLPackage(String packageRepositoryPath,
            String xpdlName){
        
        try{
        // Configures Shark globally with the given external package repository, resolves the
        // package id from the XPDL file name, and opens the package only when it is not already
        // open. Errors are logged, not thrown.
        Properties props = new Properties();
        props.setProperty("enginename", "testSharkInstance");
        log.debug("Package repository path : " + packageRepositoryPath);
        props.setProperty("EXTERNAL_PACKAGES_REPOSITORY", packageRepositoryPath);
        Shark.configure(props);
        
        String pkgId=Shark.getInstance().getRepositoryManager().getPackageId(xpdlName);
        //Jak zaladujemy xpdl, to mozna odczytywac informacje
        
        
        PackageAdministration pa = Shark.getInstance().getAdminInterface().getPackageAdministration();
        if (!pa.isPackageOpened(pkgId))
        {
            pa.openPackage(xpdlName);
        }
        
        }catch(Exception e){
            log.error(e.getMessage(),e);
        }
    }
    
    public static ArrayList< String > pobierzDzialPoOsobie( String login )
    {
        ArrayList<String> answer = new ArrayList<String>();

        // Same shape as pobierzJednostkiPoOsobie, but reads the user's direct unit name rather
        // than the top-level one.
        String sQuery =  "SELECT DISTINCT ouname FROM pm_cust_v_uzytkownik WHERE userid = :val";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "ouname", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", login );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        if( listOfContractors != null )
        {
            for( Map< String, Object> map : listOfContractors )
            {
                String temp = (String)map.get( "ouname" );
                if( (temp != null) && (temp.compareTo( "" ) != 0 ) )
                {
                    answer.add( temp );
                }
            }
        }

        return answer;
    }

    public static List< Map< String, Object > > pobierzKontrahentaPoNumerze( String sapNumber )
    {
        // Returns the raw rows. Each map holds the seven registered column names as keys, and an
        // unknown number gives an empty list.
        String sQuery = "SELECT DISTINCT nr_kontrahenta_sap, kod_pocztowy, kraj, miasto, nazwa, nip, ulica " +
                        "FROM pm_cust_kontrahent WHERE nr_kontrahenta_sap = :val";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "nr_kontrahenta_sap", StandardBasicTypes.STRING );
        builder.addScalar( "nip", StandardBasicTypes.STRING );
        builder.addScalar( "nazwa", StandardBasicTypes.STRING );
        builder.addScalar( "ulica", StandardBasicTypes.STRING );
        builder.addScalar( "miasto", StandardBasicTypes.STRING );
        builder.addScalar( "kod_pocztowy", StandardBasicTypes.STRING );
        builder.addScalar( "kraj", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", sapNumber );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        return listOfContractors;
    }

    /**
     * Metoda generuje termin płatności w oparciu o datę wystawienia faktury i warunek płatności.
     * Warunek płatności to np.: (n) gdzie "n" oznacza liczbę dni, "rx n" oznacza koniec miesiąca po n miesiącach,
     * "r", "0" lub "lo" oznacza płatność w dniu wystawienia.
     *
     * @param dataWystawieniaFaktury
     *            Sformatowana (yyyy-MM-dd) data wystawienia faktury.
     * @param warunekPlatnosci
     *            Warunek płatności oznaczający okres płatności faktury.
     * @return Sformatowana (yyyy-MM-dd) data wyliczona jako płatna. Jeśli nie uda się rozpoznać daty, zwraca pusty ciąg znaków.
     */
    public static String WygenerujDatePlatnosci( String dataWystawieniaFaktury, String warunekPlatnosci )
    {
        // The parser accepts dates like 2023-05-01; text that cannot be parsed leaves the result
        // empty. Payment term forms handled below: a whole number of days ("14"); "rx n" for the
        // last day of the month n months later; and "lo", "0" or "r" prefixes meaning the issue
        // date itself.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        // Obiekt Date domyślnie ustawiony na null w celu sprawdzenia udanej operacji konwertowania.
        Date terminPlatnosci = null;
        if( ( warunekPlatnosci != null && dataWystawieniaFaktury != null )
                && ( ( warunekPlatnosci.compareTo( "" ) != 0 ) && ( dataWystawieniaFaktury.compareTo( "" ) != 0 ) ) )
        {
            try
            {
                Date dataWyst = sdf.parse( dataWystawieniaFaktury );
                try
                {
                    // A purely numeric term adds that many 24-hour days in milliseconds. For
                    // example, "14" adds 14*86400000 = 1209600000 ms to the issue date.
                    long dni = Long.parseLong( warunekPlatnosci );
                    Long plus = dni * 24 * 60 * 60 * 1000;
                    terminPlatnosci = new Date( dataWyst.getTime() + plus );
                }
                catch ( NumberFormatException e )
                {
                    // warunek płatności nie jest liczbą dni - rozpoznajemy go po prefiksie
                    String prefix = warunekPlatnosci.length() >= 2 ? warunekPlatnosci.substring( 0, 2 ) : warunekPlatnosci;
                    String sufix = warunekPlatnosci.length() >= 3 ? warunekPlatnosci.substring( 3 ) : "";
                    if ( prefix.compareToIgnoreCase( "rx" ) == 0 )
                    {
                        try
                        {
                            int miesiace = Integer.parseInt( sufix );
                            Calendar cal = Calendar.getInstance();
                            cal.setTime( dataWyst );
                            // The month count is added and then the day is set to the last day of
                            // the resulting month. For example, "rx 1" for an invoice issued
                            // mid-January gives the last day of February, including leap years.
                            cal.add( Calendar.MONTH, miesiace );
                            int day = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
                            cal.set( Calendar.DAY_OF_MONTH, day );
                            terminPlatnosci = cal.getTime();
                        }
                        catch ( NumberFormatException nfe )
                        {
                            log.error( "Błąd prasowania na liczbę ciągu: ".concat( sufix ) );
                        }
                    }
                    else if ( prefix.compareToIgnoreCase( "lo" ) == 0 )
                    {
                        // "lo " - natychmiast
                        terminPlatnosci = new Date( dataWyst.getTime() );
                    }
                    // The one-character prefixes are checked only if no date was set above. This
                    // is how "0 ..." and "r ..." terms, which the two-character checks do not
                    // catch, still produce the issue date.
                    prefix = warunekPlatnosci.substring( 0, 1 );
                    sufix = warunekPlatnosci.length() >= 2 ? warunekPlatnosci.substring( 2 ) : "";
                    if ( terminPlatnosci == null )
                    {
                        if ( prefix.compareToIgnoreCase( "0" ) == 0 )
                        {
                            // "0 " - natychmiast
                            terminPlatnosci = new Date( dataWyst.getTime() );
                        }
                        else if( prefix.compareToIgnoreCase( "r" ) == 0 )
                        {
                            // "r " - wystawienie rachunku
                            terminPlatnosci = new Date( dataWyst.getTime() );
                        }
                    }
                }
            }
            catch ( ParseException e )
            {
                log.error( "Problem z parsowaniem daty: ".concat( dataWystawieniaFaktury ) );
            }
        }
        // An unparsable issue date, an unknown term format or a null or empty argument all end
        // here with "".
        if ( terminPlatnosci == null )
        {
            return "";
        }
        return sdf.format( terminPlatnosci );
    }

    /**
     * Metoda pobiera kod jednostki w oparciu o literę kodu (kod_litera).
     * @param litera - Litera identyfikująca jednostkę
     * @return Kod jednostki lub null, jeśli nie znaleziono.
     */
    public static String pobierzNazweJednostkiPoLiterzeKodu( String litera )
    {
        String answer = null;

        // The loop keeps the last row, so if several codes share a letter, the returned code
        // depends on row order. No rows gives null.
        String sQuery =  "SELECT DISTINCT kod FROM pm_cust_jednostki WHERE kod_litera = :val";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "kod", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", litera );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        if( listOfContractors != null )
        {
            for( Map< String, Object> map : listOfContractors )
            {
                answer = (String)map.get( "kod" );
            }
        }

        if( answer == null )
        {
            log.info( "Nie znaleziono jednostki odpowiadającej literze: ".concat( litera ) );
        }
        else
        {
            log.debug( "return: " + answer );
        }

        return answer;
    }

    /**
     * Metoda pobiera literę kodu jednostki na podstawie jej pełnej nazwy.
     * @param nazwaJednostki - Pełna nazwa jednostki
     * @return Litera kodu jednostki lub null, jeśli nie znaleziono.
     */
    public static String pobierzLitereKoduPoNazwieJednostki( String nazwaJednostki )
    {
        String answer = null;

        // Reverse of the previous lookup. The last matching row wins, and null means no unit has
        // this full name.
        String sQuery =  "SELECT DISTINCT kod_litera FROM pm_cust_jednostki WHERE pelna_nazwa = :val";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "kod_litera", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", nazwaJednostki );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        if( listOfContractors != null )
        {
            for( Map< String, Object> map : listOfContractors )
            {
                answer = (String)map.get("kod_litera");
            }
        }

        if( answer == null )
        {
            log.info( "Nie znaleziono jednostki odpowiadającej literze: ".concat( nazwaJednostki ) );
        }
        else
        {
            log.debug( "return: " + answer );
        }

        return answer;
    }

    public static Boolean sprawdzCzyKontrahentIstnieje( String numerDostawcy, String nazwaDostawcy,
            String nipDostawcy, String miastoDostawcy, String kodDostawcy, String ulicaDostawcy,
            String krajDostawcy )
    {
        Boolean answer = false;
        String sQuery = null;
        // An empty tax number picks the query that also accepts rows with a null tax number. Any
        // other value must match exactly.
        if ( nipDostawcy.compareTo( "" ) == 0 )
        {
            sQuery = "SELECT DISTINCT nr_kontrahenta_sap " +
                     "FROM pm_cust_kontrahent " +
                     "WHERE nr_kontrahenta_sap LIKE :numer " +
                     "AND nazwa LIKE :nazwa " +
                     "AND ( nip IS NULL OR nip = :nip ) " +
                     "AND miasto LIKE :miasto " +
                     "AND kod_pocztowy LIKE :kod " +
                     "AND ulica LIKE :ulica " +
                     "AND kraj LIKE :kraj";
        }
        else
        {
            sQuery = "SELECT DISTINCT nr_kontrahenta_sap " +
                     "FROM pm_cust_kontrahent " +
                     "WHERE nr_kontrahenta_sap LIKE :numer " +
                     "AND nazwa LIKE :nazwa " +
                     "AND nip = :nip " +
                     "AND miasto LIKE :miasto " +
                     "AND kod_pocztowy LIKE :kod " +
                     "AND ulica LIKE :ulica " +
                     "AND kraj LIKE :kraj";
        }

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "nr_kontrahenta_sap", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        // Apart from the tax number, each value is bound unchanged into a LIKE condition. Callers
        // decide on wildcards: a value without % matches that text only, while % matches any text.
        hmWhereCondition.put( "numer", numerDostawcy );
        hmWhereCondition.put( "nazwa", nazwaDostawcy );
        hmWhereCondition.put( "nip", nipDostawcy );
        hmWhereCondition.put( "miasto", miastoDostawcy );
        hmWhereCondition.put( "kod", kodDostawcy );
        hmWhereCondition.put( "ulica", ulicaDostawcy );
        hmWhereCondition.put( "kraj", krajDostawcy );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        // True as soon as one supplier row matches all the conditions.
        if ( listOfContractors.size() > 0 )
        {
            answer = true;
        }

        return answer;
    }

    public static Boolean sprawdzCzyKontrahentZarejestrowanyDlaJednostki( String numerDostawcy,
            String kodJednostki )
    {
        Boolean answer = false;
        // Exact equality on both the supplier number and the unit code. True when at least one
        // such row exists.
        String sQuery = "SELECT DISTINCT nr_kontrahenta_sap FROM pm_cust_kontrahent " +
            "WHERE nr_kontrahenta_sap=:numer AND jedn_gosp=:jednostka";

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "nr_kontrahenta_sap", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "numer", numerDostawcy );
        hmWhereCondition.put( "jednostka", kodJednostki );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfContractors = finder.find( builder );

        if ( listOfContractors.size() > 0 )
        {
            answer = true;
        }

        return answer;
    }

    /**
     * Metoda pobiera osobę, która będzie odpowiedzialna za danego MPK. Do metody przekazywane są
     * osoby uczestniczące już w obiegu - ewentualne pasujące nazwiska muszą zostać usunięte z wyniku.
     *
     * @param numerMpk
     *            Numer MPK, dla którego chcemy pobrać właściciela.
     * @param osobyDoPorownania
     *            Lista osób już pracujących nad zadaniem.
     * @return Właściciel odpowiedzialny za MPK.
     * @throws Exception
     */
    public static String pobierzWlascicielaMpk( String numerMpk, ArrayList<String> osobyDoPorownania, String processDefId ) throws Exception
    {
        log.debug( "numerMpk: " + numerMpk + ", processDefid: " + processDefId );
        String answer = "";

        // The owner's login is found by joining the cost-centre owner id to the user table's
        // number column.
        String query =  "select userid from UserTable where number IN (SELECT DISTINCT wlasciciel_id FROM pm_cust_mpk WHERE nr_mpk = :val)";

        SQLBuilder builder = new SQLBuilder( query );

        builder.addScalar( "userid", StandardBasicTypes.STRING );

        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        hmWhereCondition.put( "val", numerMpk );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfOwners = finder.find( builder );

        // Only exactly one owner row is accepted. No row, or more than one, leaves the answer
        // empty and ends in the exception at the bottom.
        if( ( listOfOwners != null ) && ( listOfOwners.size() == 1 ) )
        {
            Map< String, Object > owner = listOfOwners.get( 0 );
            String ownerNumber = (String)owner.get( "userid" );
            if( ( ownerNumber != null ) && ( ownerNumber.compareTo( "" ) != 0 ) )
            {
                // jeśli nie ma listy osób już pracujących to zwróci automatycznie tego wyszukanego w bazie
                if ( osobyDoPorownania == null || osobyDoPorownania.size() == 0 )
                {
                    answer = ownerNumber;
                }
                else
                {
                    boolean isOnList = sprawdzCzyOsobaJestNaLiscie( ownerNumber, osobyDoPorownania );

                    // jeśli osoba nie jest wykluczona z obiegu, sprawdzamy czy nie jest zastępowana i czy zastępca nie jest wykluczony
                    if ( isOnList == false )
                    {
                        // The owner is skipped both when listed directly and when any of their
                        // substitutes for this process definition is listed.
                        isOnList = sprawdzCzyZastepcaJestNaLiscie( ownerNumber, osobyDoPorownania, processDefId );
                        if ( isOnList == false )
                        {
                            answer = ownerNumber;
                        }
                    }
                    if ( isOnList == true )
                    {
                        boolean ownerAssigned = false;
                        int counter = 0;
                        // Starts at the owner's direct superiors and climbs one level per pass, at
                        // most four levels. At counter 0–3 each superior at that level is checked
                        // in order; when counter reaches 4, the exception lists the excluded
                        // people.
                        ArrayList<String> przelozeni = pobierzWszystkichPrzelozonych( ownerNumber );
                        // zabezpieczenie przed pętlą nieskończoną - sprawdzamy ograniczoną liczbę poziomów przełożonych
                        while(!ownerAssigned)
                        {
                            if ( counter > 3 )
                            {
                                // blokujemy dyspozycję jeśli w całym drzewie podległości nie ma osoby nie pracujacej nad tym zadaniem
                                String error = "".concat( "Nie można ustalić osoby, która mogłaby zaakceptować zadanie zamiast właściciela budżetu (" );
                                error = error.concat( ownerNumber ).concat( ") przy wykluczeniu osób:" );
                                for (String osoba : osobyDoPorownania)
                                {
                                    error = error.concat( osoba ).concat( ";" );
                                }
                                throw new Exception( error );
                            }
                            else
                            {
                                // The first superior who is not excluded, and none of whose
                                // substitutes is excluded, becomes the answer and ends the climb.
                                for(String przelozony : przelozeni )
                                {
                                    isOnList = sprawdzCzyOsobaJestNaLiscie( przelozony, osobyDoPorownania );

                                    // jeśli osoba nie jest wykluczona z obiegu, sprawdzamy czy nie jest zastępowana i czy zastępca nie jest wykluczony
                                    if ( isOnList == false )
                                    {
                                        isOnList = sprawdzCzyZastepcaJestNaLiscie( przelozony, osobyDoPorownania, processDefId );
                                        if ( isOnList == false )
                                        {
                                            answer = przelozony;
                                            ownerAssigned = true;
                                            break;
                                        }
                                    }
                                }

                                // After a full pass without a match, isOnList is still true from
                                // the last excluded superior. The next level is the combined
                                // superiors of everyone at this level, and repeats are possible.
                                // An empty level stays empty until the limit is reached.
                                if( isOnList == true )
                                {
                                    ArrayList<String> nowiPrzelozeni = new ArrayList<>();

                                    for(String przelozony : przelozeni )
                                    {
                                        ArrayList<String> temp = pobierzWszystkichPrzelozonych( przelozony );
                                        nowiPrzelozeni.addAll( temp );
                                    }

                                    przelozeni = nowiPrzelozeni;
                                }
                            }

                            counter++;
                        }
                    }
                }
            }
        }

        // Reached only without a valid single owner, or when the owner's line was not checked.
        // Failures in the climb have already thrown their own exception.
        if(answer.compareTo( "" ) == 0)
        {
            throw new Exception("Brak właściciela MPK o numerze " + numerMpk + " lub dane właściciela nie są jednoznaczne.");
        }
        log.debug( "return: " + answer );
        return answer;
    }

    /**
     * Metoda sprawdza czy dana osoba jest na liście wykluczonych osób.
     * @param osoba Osoba, dla której szukamy dopasowania
     * @param lista Lista osób z miejscami czy oczekujących zadań w danym procesie.
     * @return Flaga informująca czy osoby się dopasowały.
     */
    private static boolean sprawdzCzyOsobaJestNaLiscie( String osoba, ArrayList<String> lista )
    {
        boolean isOnList = false;
        // The comparison is exact and case-sensitive, and the loop stops at the first equal entry.
        for ( int i = 0; i < lista.size(); i++ )
        {
            log.trace( "Porównianie: ".concat( osoba ).concat( " z " ).concat( lista.get( i ) ) );
            if ( osoba.compareTo( lista.get( i ) ) == 0 )
            {
                log.trace( "Zgodność" );
                isOnList = true;
                break;
            }
        }
        return isOnList;
    }

    /**
     * Metoda sprawdza czy dana osoba nie jest zastępowana przez inną osobe, która jest na liście wykluczonych.
     * @param osoba Osoba, dla której szukamy zastępstwa
     * @param lista Lista osób z miejscami czy oczekujących zadań w danym procesie.
     * @return Flaga informująca czy zastępca się dopasował.
     */
    private static boolean sprawdzCzyZastepcaJestNaLiscie( String osoba, ArrayList<String> lista, String processDefId )
    {
        boolean isOnList = false;
        // dla danej osoby pobieramy listę osób, które ją zastępują
        SubstitutionService del = ServiceFactory.getSubstitutionService();
        // Gets the people who substitute for this user in the given process definition. True as
        // soon as any of them appears in the list, compared exactly by user name.
        List<User> delegations = del.getSubstituteUsersForProcessType(osoba, processDefId);

        for( User delegatedPerson : delegations )
        {
            for ( int i = 0; i < lista.size(); i++ )
            {
                log.debug( "Porównianie: ".concat( delegatedPerson.getUserName() ).concat( " z " ).concat( lista.get( i ) ) );
                if ( delegatedPerson.getUserName().compareTo( lista.get( i ) ) == 0 )
                {
                    log.debug( "Zgodność" );
                    isOnList = true;
                    break;
                }
            }
            if ( isOnList == true )
            {
                return isOnList;
            }
        }
        return isOnList;
    }

    /**
     * Metoda pobiera przełożonego dla osoby.
     *
     * @param pracownik
     * @return Przełożony pracownika.
     */
    private static String pobierzPrzelozonego( String pracownik )
    {
        String answer = "";

        UserService userService = ServiceFactory.getUserService();
        // The user is loaded without fetch paths. With several positions, the superior of
        // whichever position the set yields last is returned.
        User user = userService.getUser( pracownik, new String[0] );
        Set<Position> positions = user.getPositions();
        for( Position p : positions )
        {
            Position higher_position = p.getHigherPosition();
            answer = higher_position.getUser().getUserName();
        }
        log.debug( "Przełożony: " + answer );
        return answer;
    }

    /**
     * Metoda pobiera wszystkich przełożonych pracownika.
     *
     * @param pracownik
     * @return Lista przełożonych pracownika.
     */
    public static ArrayList<String> pobierzWszystkichPrzelozonych( String pracownik ) throws Exception
    {
        log.debug( "pracownik: " + pracownik );
        ArrayList<String> answer = new ArrayList<>();


        try
        {
            PositionFinder ps = FinderFactory.getPositionFinder();
            // Higher positions and their users are fetched eagerly. Positions without a higher
            // position are skipped, and the same superior is added only once.
            List< Position > positions = ps.findByUserName(pracownik, new String[]{"higherPosition", "higherPosition.user"});

            if(positions == null)
            {
                throw new Exception( "Brak przełożonego" );
            }

            for(Position p : positions )
            {
                if( (p != null) && (p.getHigherPosition() != null ) )
                {
                    String przelozony = p.getHigherPosition().getUser().getUserName();
                    if ( !answer.contains( przelozony ) )
                    {
                        log.debug( "przelozony: " + przelozony );
                        answer.add( przelozony );
                    }
                }
            }

            return answer;
        }
        catch ( Exception e )
        {
            log.error( e.getMessage(), e );
            // Every failure, including a null position list, is logged and rethrown as the same
            // "Brak przełożonego" exception. An empty list of positions gives an empty result
            // instead.
            throw new Exception( "Brak przełożonego" );
        }
    }

    /**
     * Metoda pobiera numer księgowy dostawcy jednorazowego z tabeli wirtualnej.
     * @return Numer księgowy dostawcy jednorazowego.
     */
    public static String pobierzNumerDostawcyJednorazowego()
    {
        String numer = "";
        // Returns "" when the virtual table or its column does not exist, or when the table has no
        // records. Otherwise the kol_numer value of the first record is returned.
        if ( ( VTable.exists( "tab_dostawca_jednorazowy" ) ) && ( VColumn.exists( "tab_dostawca_jednorazowy", "kol_numer" ) ) )
        {
            ArrayList<Record> alRec = VRecord.getRecords( "tab_dostawca_jednorazowy" );
            if ( alRec.size() > 0 )
            {
                Record rec = alRec.get( 0 );
                numer = (String) rec.getValue( "kol_numer" );
            }
        }
        log.debug( "return: " + numer );
        return numer;
    }

    /**
     * Metoda sprawdza czy do zadania jest podłączony dokument o podanej nazwie klasy.
     *
     * ! Weryfikuje tylko nazwę klasy, nie treść dokumentu !
     *
     * @param processId
     * @param activityId
     * @param nazwaKlasy
     * @return TRUE jeśli znajdzie dokument o takiej klasie, FALSE w przeciwnym wypadku.
     */
    public static Boolean czyPodlaczonoDokument( String processId, String activityId, String nazwaKlasy )
    {
        DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
        List<WfDocument> docs_w_zadaniu = documentFinder.getDocumentsFromActivity( processId, activityId, new String[]{} );

        DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
        // The class is found by name. If no class has that name, the loop cannot match and the
        // result is false.
        DocumentClass doc_class = documentClassService.getDocumentClass( nazwaKlasy, new String[]{} );
        for( WfDocument d : docs_w_zadaniu )
        {
            // Only class ids are compared. Document content is not read, and one document of the
            // right class is enough.
            Long doc_class_dokumentu = d.getDocumentClassId();
            if( doc_class != null && doc_class_dokumentu.equals( doc_class.getId() ) )
               return true;

        }
        return false;
    }

    /**
     * Metoda sprawdza czy istnieje znacznik zaliczki na danym zamówieniu.
     * Zwraca TRUE jeśli znacznik się pojawił na zamówieniu.
     *
     * @param numeryZamowien
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Boolean sprawdzCzyIstniejeZnacznikZaliczkiWZamowieniach( String numeryZamowien, String typ )
    {
        Boolean answer = null;
        String sQuery = null;

        // Mode "one" starts at false and becomes true when any listed order is flagged 'M'. Any
        // other mode starts at true and becomes false when any listed order has a null, empty or
        // 'N' flag.
        if ( typ.compareTo( "one" ) == 0 ) // czy istnieje choćby jeden znacznik
        {
            answer = false;
            sQuery = "SELECT DISTINCT nr_zamowienia FROM pm_cust_zamowienia WHERE nr_zamowienia IN (@numery@) AND zaliczka IS NOT NULL AND zaliczka='M'";
        }
        else // czy wszystkie mają nullowe wartości znacznika M
        {
            answer = true;
            sQuery = "SELECT DISTINCT nr_zamowienia FROM pm_cust_zamowienia WHERE nr_zamowienia IN (@numery@) AND (zaliczka IS NULL OR zaliczka='' OR zaliczka='N')";
        }

        // każdy numer zamówienia przekazywany jest jako osobny parametr zapytania
        String[] numery = numeryZamowien.split( ";", -1 );
        StringBuilder numbersToQuery = new StringBuilder();
        Map< String, Object > hmWhereCondition = new HashMap< String, Object>();
        for ( int i = 0; i < numery.length; i++ )
        {
            if ( i > 0 )
            {
                numbersToQuery.append( ", " );
            }
            numbersToQuery.append( ":numer" ).append( i );
            hmWhereCondition.put( "numer" + i, numery[i] );
        }

        // Only generated parameter names are placed into the SQL text. The order numbers
        // themselves are bound as values.
        sQuery = sQuery.replace( "@numery@", numbersToQuery.toString() );

        SQLBuilder builder = new SQLBuilder( sQuery );

        builder.addScalar( "nr_zamowienia", StandardBasicTypes.STRING );

        builder.setParameters( hmWhereCondition );

        SQLFinder finder = FinderFactory.getSQLFinder();
        List< Map< String, Object > > listOfMaps = finder.find( builder );

        // Because of DISTINCT, the result holds matching order numbers. Any non-empty result flips
        // the default set above.
        if ( listOfMaps.size() > 0 )
        {
            if( typ.compareTo( "one" ) == 0 )
            {
                answer = true;
            }
            else
            {
                answer = false;
            }

        }

        return answer;
    }

    public static List<String> FindOtherProcesses(String processDefId,
            String processId, String numerFaktury, String numerDostawcy)
            throws Exception {
        log.debug("processId: " + processId);

        ProcessFinder pf = FinderFactory.getProcessFinder();

        Map<String, Object> hmAdSearchVar = new HashMap<String, Object>();
        // Processes of the same definition are matched on two index variables: the full invoice
        // number and the supplier number.
        hmAdSearchVar.put("pelny_nr_faktury", numerFaktury);
        hmAdSearchVar.put("nr_dostawcy_sap", numerDostawcy);

        List<String> processes = pf.findProcessIdsByIndexes(processDefId,
                hmAdSearchVar);

        List<String> results = new ArrayList<String>();
        // The current process is left out, and each other process id is kept once, in the order
        // the finder returned them.
        for (String proc_id : processes) {
            if (proc_id.compareTo(processId) != 0) {
                if (!results.contains(proc_id)) {
                    results.add(proc_id);
                    log.debug("dodawany processid: " + proc_id);
                }
            }
        }

        return results;
    }

    public static List<Activity> pobierzOtwarteProcesy(String processId)
    {
        ActivityFinder af = FinderFactory.getActivityFinder();
        // Returns the activities the finder reports as open for the process.
        return af.findOpenedActivities( processId );
    }

    /*
    *
    * Mając Rolę pobieramy listę użytkowników jej przypisanych.
    * Jako wynik pobrane dane (użytkowników) zwracamy w postaci tekstu wpisanego do Stringbuffora
    * Lista nawzie użytkownik odzielona jest ;
    */
    public static String getUsersForRole( String pack_id, String actdef_id, String role )
    {
        log.trace("******************** getUsersForRole *******************");//do logu

        //Interfejs obsługi ról
        RoleService rs = ServiceFactory.getRoleService();
        //Pobieramy rolę, jako parametry id pakietu, definicji procesu oraz nazwa roli
        Role rola = rs.getRole(pack_id, actdef_id, role);
        //Interfejs do wyszukiwań w obszarze użytkowników
        UserFinder uf = FinderFactory.getUserFinder();
        //Przy pomocy userfindera wyszukujemy użytkwników uwiązanych tylko z tą jedną rolom
        List<User> users = uf.findByRoleId(rola.getId());
        String result="";
        try{
         StringBuffer sb = new StringBuffer();
         // Each name gets a trailing ';', and removeSemi then drops the last one. For example,
         // users a and b give "a;b;", which becomes "a;b". No users gives "".
         for(User l:users){
         sb.append(l.getUserName());
         sb.append(";");
         }
         result = removeSemi(sb.toString());
         log.debug("UserList with "+role+": "+result );//do logów
        }catch(Exception e){
         log.error(e.getMessage(),e);//do logów
        }
        log.debug( "return: " + result );
        return result;

    }
    /*
    *
    * Metoda wewnętrzna.
    * Usuwa ostatni znak z listy tekstowej
    */
    private static String removeSemi(String value){
        // Drops the last character only when the value is non-empty. A null value would throw
        // here.
        if(value.compareToIgnoreCase("")!=0)
            value = value.substring(0, value.length()-1);
            return value;
    }
    /*
     *
     * Mając ID Procesu oraz ID zadania de facto uzyskujemy uchwyt do zadania
     * Kontekst zadania zapisujemy ponownie w zadaniu oraz w procesie
     *
     */
    public static void pobierzIZapiszMape(String sProcessId, String sActivityId){

        try{
            //Interfejs serwisów procesowych
            ProcessService processService = ServiceFactory.getProcessService();
            //Interfejs serwisów zadaniowych
            ActivityService activityService = ServiceFactory.getActivityService();
            //uchwyt do mapy kontekstowej zadania
            Map<String,Object> processContextMap = activityService.getActivityContext(sProcessId, sActivityId);
            //Zapisujemy kontekst zadania
            activityService.setActivityContext(sProcessId, sActivityId, processContextMap);
            //Ustawiamy kontekst z Zadania do Procesu
            processService.setProcessContext(sProcessId, processContextMap);

        }catch (Exception e) {
            log.error(e.getMessage(),e);//do logów
        }

    }

    /**
     * Komentarz, który ma pojawić się w dniu dzisiejszym
     * @param processId procId zadania
     * @param activityId
     * @param errorMsg komentarz do umieszczenia
     */
    public static void dodajKomentarzDzisiaj(String processId, String activityId, String errorMsg)
    {
        // A null message adds no comment. An empty message is still stored.
        if ( errorMsg == null )
            return;

        Date dDate = new Date();
        Long lTime = dDate.getTime();

        // The comment is saved under the fixed author "admin", with the current time in
        // milliseconds as its timestamp.
        CommentsTable ctComment = new CommentsTable( processId, activityId, "admin", errorMsg, lTime );
        CommentDAO.addComment( ctComment );
    }

    public static String pobierzOstatnieZadanieRejestracji( String proc_id)
    {
        log.debug("proc: " + proc_id );
        // Grouping by ProcessId while filtering on one process gives at most one row. That row
        // holds the highest activity id among this process's 'rejestracja' activities.
        String sQuery = "SELECT MAX(Id) as max_id from Activities where ActivityDefinitionId = 'rejestracja' and ProcessId = :proc_id group by ProcessId";

        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("max_id", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
        hmWhereCondition.put("proc_id", proc_id);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();

        List<Map<String, Object>> proc = finder.find(builder);

        // No registration activity for the process gives "".
        if ( proc != null && !proc.isEmpty() )
        {
            log.debug( "return: " + (String) proc.get( 0 ).get( "max_id" ) );
            return (String) proc.get( 0 ).get( "max_id" );
        }
        else
        {
            return "";
        }
    }


    public static String pobierzPrzedostatnieZadanieRejestracji( String proc_id, String act_id)
    {
        log.debug("proc: " + proc_id + ", act: " + act_id );
        // Same as the previous query but leaves out act_id, so it returns the highest registration
        // activity other than the one given.
        String sQuery = "SELECT MAX(Id) as max_id from Activities where ActivityDefinitionId = 'rejestracja' and ProcessId = :proc_id and Id != :act_id group by ProcessId";

        SQLBuilder builder = new SQLBuilder(sQuery);
        builder.addScalar("max_id", StandardBasicTypes.STRING);

        Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
        hmWhereCondition.put("proc_id", proc_id);
        hmWhereCondition.put("act_id", act_id);
        builder.setParameters(hmWhereCondition);

        SQLFinder finder = FinderFactory.getSQLFinder();

        List<Map<String, Object>> proc = finder.find(builder);

        // When no other registration activity exists, the given act_id is returned instead of "".
        if ( proc != null && !proc.isEmpty() )
        {
            log.debug( "return: " + (String) proc.get( 0 ).get( "max_id" ) );
            return (String) proc.get( 0 ).get( "max_id" );
        }
        else
        {
            log.debug( "return: " + act_id );
            return act_id;
        }
    }
    /**
     * Usuwa z tabeli zamówień wiersze z pustym numerem zamówienia.
     *
     * @param activityContextMap
     */
    public static void usunPusteZamowienia(Map<String, Object> activityContextMap)
    {
        log.debug( "usunPusteZamowienia" );
        // Turns the context's t1_ columns into one map per table row. The same five column names
        // are used for the way back below.
        List<Map<String, String>> tab_before = DynamicTableFunctions.convertFromMapToListOfMaps( activityContextMap, new String[]{"t1_nr_zamowienia",
                "t1_uzgodnienie_rabatowe", "t1_okres", "t1_wartosc_zamowienia", "t1_wymagany_dokument"} );

        if(tab_before == null) {
            log.debug( "tab == null" );
            return;
        }
        else if(tab_before.isEmpty()) {
            log.debug( "tab empty" );
            return;
        }

        log.debug("tab_before.size: " + tab_before.size());

        Iterator<Map<String,String>> iter_tab= tab_before.iterator();
        while(iter_tab.hasNext()){
            Map<String,String> row = iter_tab.next();
            // A row is removed only when its order number is the empty string. Rows with a null
            // number, and null rows, are kept.
            if(row != null && row.get("t1_nr_zamowienia") != null){
                if(row.get("t1_nr_zamowienia").equals(""))
                    iter_tab.remove();
            }
        }

        log.debug("tab_before.size after: " + tab_before.size());

        // The remaining rows are turned back into the context's per-column form. Each resulting
        // key is written into activityContextMap, which the caller passed in and sees changed.
        Map<String, Object> tab_after = DynamicTableFunctions.convertFromListOfMapsToMap( tab_before, new String[]{"t1_nr_zamowienia",
                "t1_uzgodnienie_rabatowe", "t1_okres", "t1_wartosc_zamowienia", "t1_wymagany_dokument"} );
        if(tab_after == null){
            log.debug( "tab_after == null" );
            return;
        }

        for(String i : tab_after.keySet()) {
            log.debug( "key: " + i + ", val: " + tab_after.get( i ) );
            activityContextMap.put( i, tab_after.get( i ) );
        }

    }

}
