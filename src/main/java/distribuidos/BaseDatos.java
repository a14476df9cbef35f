/*
 * Stores and reads residents, visitors, ciudadelas and invitations in a MySQL database through
 * JDBC, and returns either a success flag or delimited text for the caller to parse. Every method
 * opens its own connection with the same URL and account, keeps it in the shared cnx field, runs
 * its queries and closes it, so one instance should not run two methods at once. The write methods
 * catch every exception and report false. The read methods declare throws Exception and let
 * driver, parsing and hashing errors reach the caller. Text results put ';' between records and
 * ',' between fields, with no escaping.
 */
package distribuidos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.mindrot.jbcrypt.BCrypt;

public class BaseDatos {
    /**
     * Holds the connection of whichever method is running; each method overwrites it, and the
     * finally blocks of the write methods close whatever it references at that moment.
     */
    private Connection cnx = null;

/**
 * Inserts a resident unless the same cedula is already registered in the same ciudadela (matched
 * by name), and returns true only when the insert runs without error; the same cedula can still be
 * registered in a different ciudadela.
 */
public boolean registrarResidente(Registro registro) {

        String sexo="";
        // Any value other than exactly "Masculino" is stored as "F"; a null sexo throws here,
        // before the try, so that exception leaves the method instead of becoming false.
        if(registro.getSexo().equals("Masculino"))
            sexo="M";
        else
            sexo="F";
        boolean nuevo=true;
        PreparedStatement consulta;
        ResultSet resultado;
        String id="";
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                    "root", "DB_PASSWORD");

            // Resolves the ciudadela name to its id by scanning the whole table in Java; if
            // several rows share the name the last one wins, and if none matches, id stays empty
            // and is still bound as id_ciudadela below.
            consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            resultado = consulta.executeQuery();
            while (resultado.next()) {
                if(resultado.getString("ciudadelas").equals(registro.getCiudadela())){
                    id=resultado.getString("id");
                }
            }
            String comando="";
            // Because of the join on the ciudadela name, a match needs both the cedula and that
            // ciudadela; any returned row marks the resident as existing.
            consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=? and b.ciudadelas=?");
            consulta.setString(1, registro.getCedula());
            consulta.setString(2, registro.getCiudadela());
            resultado = consulta.executeQuery();
            while (resultado.next()) {
                nuevo=false;break;
            }
            if(nuevo){
                // New residents start with status 'P' and invitacion 'N', and the database clock
                // fills fecha_registro.
                comando="INSERT INTO `info_residentes` (`id`, `nombres`, `apellidos`,`genero`, `correo`, `telefono`, `fecha_nacimiento`, `status`, `invitacion`, `contrasena`, `id_ciudadela`, `fecha_registro`) VALUES (?, ?, ?, ?, ?, ?, ?,'P','N', ?,?, now())";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCedula());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, sexo);
                consulta.setString(5, registro.getEmail());
                consulta.setString(6, registro.getCelular());
                consulta.setString(7, registro.getFecha());
                consulta.setString(8, registro.getContraseña());
                consulta.setString(9, id);
            }
            else
                return false;
    
            // Reached only when nuevo is true, so consulta here is always the prepared INSERT.
            consulta.executeUpdate();
            cnx.close();
        } catch (Exception ex) {
            // Driver, connection, SQL and lookup failures all become false, the same value a
            // duplicate produces.
            return false;
        } finally {
            // Runs on every exit, including the early return false for duplicates, so the
            // connection is closed on that path too; errors while closing are ignored.
            try { if(cnx!=null) cnx.close(); } catch (Exception e) { }
        }
        return true;

}

/**
 * Inserts a visitor keyed only by cedula and returns false if that id already exists or any step
 * fails; unlike residents, visitors have no ciudadela, gender or contact data.
 */
public boolean registrarVisitante(Registro registro) {

        boolean nuevo=true;    
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                    "root", "DB_PASSWORD");
           PreparedStatement consulta;
            ResultSet resultado;
            
            consulta = cnx.prepareStatement("select a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, registro.getCedula());
            resultado = consulta.executeQuery();
            
            String comando="";
            // Any row means the visitor already exists; the loop stops at the first one.
            while (resultado.next()) {
                nuevo=false;break;
            }
            if(nuevo){
                comando="INSERT INTO `info_visitantes` (`id`, `nombres`, `apellidos`,`contrasena`) VALUES (?, ?, ?, ?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCedula());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, registro.getContraseña());
            }
            else
                return false;
            consulta.executeUpdate();
            cnx.close();
        } catch (Exception ex) {
            return false;
        } finally {
            try { if(cnx!=null) cnx.close(); } catch (Exception e) { }
        }
        return true;

}

/**
 * Records an invitation in info_invitaciones_norm without a duplicate check, so repeating the same
 * call inserts another row; the date comes from the database clock.
 */
public boolean invitacion(Registro registro) {

        PreparedStatement consulta;
        ResultSet resultado;
        String id="";
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                    "root", "DB_PASSWORD");

            // Same name-to-id scan as in registrarResidente: the last match wins and an unknown
            // name leaves the id empty.
            consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            resultado = consulta.executeQuery();
            while (resultado.next()) {
                if(resultado.getString("ciudadelas").equals(registro.getCiudadela())){
                    id=resultado.getString("id");
                }
            }
            String comando="";
                comando="INSERT INTO `info_invitaciones_norm` (`id_residente`, `nombres`, `apellidos`,`correo`,`fecha`,`id_ciudadela`) VALUES (?, ?, ?, ?, now(),?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, registro.getCedula());
                consulta.setString(2, registro.getNombres());
                consulta.setString(3, registro.getApellidos());
                consulta.setString(4, registro.getEmail());
                consulta.setString(5, id);
            consulta.executeUpdate();
            cnx.close();
        } catch (Exception ex) {
            return false;
        } finally {
            try { if(cnx!=null) cnx.close(); } catch (Exception e) { }
        }
        return true;

}

/**
 * Expects the raw split message: index 1 resident id, 2 visitor id, 3 names, 4 surnames, 5 email,
 * 6 start and 7 end of the visit, 8 ciudadela name; index 0 is ignored. Each field is trimmed, and
 * an array with fewer than nine entries ends in the catch and returns false.
 */
public boolean invitacionR(String[] invitacion) {

    
        PreparedStatement consulta;
        ResultSet resultado;
        String id="";
        try {
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                    "root", "DB_PASSWORD");
            String comando="";
            // Refuses the request when this resident already has an invitation with status 'A' for
            // this visitor; the join also requires that invitation's ciudadela to exist in
            // ciudadelas.
            consulta = cnx.prepareStatement("select a.id_visitante,a.id_ciudadela,a.status, b.* from `info_invitaciones` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.status='A' and a.id_residente =? and a.id_visitante =? ");
            consulta.setString(1, invitacion[1].trim());
            consulta.setString(2, invitacion[2].trim());
            resultado = consulta.executeQuery();
                if (resultado.next()) {
                    return false;
                }
                consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
                resultado = consulta.executeQuery();
                while (resultado.next()) {
                    if(resultado.getString("ciudadelas").equals(invitacion[8].trim())){
                    id=resultado.getString("id");
                    }
                }
                // fecha_solicitud comes from the database clock, while the start and end are bound
                // as the client's strings without being parsed here.
                comando="INSERT INTO `info_invitaciones` (`id_residente`,`id_visitante`, `nombres`, `apellidos`,`correo`,`fecha_solicitud`,`fecha_inicio`,`fecha_hasta`,`id_ciudadela`) VALUES (?, ?, ?, ?, ?, now(),?, ?, ?)";
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, invitacion[1].trim());
                consulta.setString(2, invitacion[2].trim());
                consulta.setString(3, invitacion[3].trim());
                consulta.setString(4, invitacion[4].trim());
                consulta.setString(5, invitacion[5].trim());
                consulta.setString(6, invitacion[6].trim());
                consulta.setString(7, invitacion[7].trim());
                consulta.setString(8, id);
                
            consulta.executeUpdate();
            cnx.close();
        } catch (Exception ex) {
            return false;
        } finally {
            try { if(cnx!=null) cnx.close(); } catch (Exception e) { }
        }
        return true;

}
/**
 * Lists, for one visitor, each status 'A' invitation whose end is still in the future, as records
 * of ciudadela, resident full name, date range, Activa or No Activa, and resident id. The resident
 * is matched by both id and ciudadela, so an invitation appears only if that resident is
 * registered in that ciudadela.
 */
public String invitaciones(String usuario) throws Exception{

        String texto="";
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                "root","DB_PASSWORD");
        PreparedStatement consulta;
        ResultSet resultado;

        consulta = cnx.prepareStatement("select a.*, b.ciudadelas ,c.nombres as 'nombres1',c.apellidos as 'apellidos1' from `info_invitaciones` as a,`ciudadelas` as b ,`info_residentes` as c where b.id = a.id_ciudadela and a.status='A' and c.id_ciudadela=a.id_ciudadela and c.id=a.id_residente and a.id_visitante=?");
        consulta.setString(1, usuario);
        resultado = consulta.executeQuery();

        // The first format parses the stored timestamps; the other two render them in the JVM's
        // default locale as weekday, day and short month, followed by " desde las " or " hasta las
        // " and HH:mm.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat formatter = new SimpleDateFormat("E dd MMM");
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
        while (resultado.next()) {
                Date date = new Date();
                // Only the first 19 characters, the yyyy-MM-dd HH:mm:ss part, are parsed, so a
                // fractional-seconds suffix in the column text does not break parsing; a shorter
                // or null value throws to the caller.
                Date date2=dateFormat.parse(resultado.getString("fecha_hasta").substring(0, 19));
                Date date1=dateFormat.parse(resultado.getString("fecha_inicio").substring(0, 19));

                String fecha=formatter.format(date1)+" desde las "+formatter1.format(date1);
                String fecha1=formatter.format(date2)+" hasta las "+formatter1.format(date2);

                // compareTo is negative when the current time is earlier, so valor < 0 means the
                // end lies ahead and valor1 < 0 means the start has not arrived; at exactly the
                // start time the invitation counts as Activa, and at exactly the end time it is no
                // longer listed.
                int valor=date.compareTo(date2);
                int valor1=date.compareTo(date1);

                // only invitations that have not expired yet
                if(valor<0){
                    texto+=resultado.getString("ciudadelas")+",";
                    texto+=resultado.getString("nombres1")+" "+resultado.getString("apellidos1")+",";
                    // The start and end texts are joined by '-', and the range is one field among
                    // the comma-separated fields of the record.
                    texto+=fecha+"-"+fecha1+",";
                    if(valor1<0)
                        texto+="No Activa,";
                    else
                        texto+="Activa,";
                    texto+=resultado.getString("id_residente")+";";
                }

        }
        cnx.close();
    return texto;
}

/**
 * Authenticates against both tables and returns one record per match: "0,id,ciudadela;" for each
 * resident row whose id equals usuario and whose bcrypt hash matches, then "1,id,Visitante;" for a
 * matching visitor. An empty string means no match, and a resident registered in two ciudadelas
 * yields two records.
 */
public String consulta(String usuario, String contraseña) throws Exception{
        String texto="";
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                "root","DB_PASSWORD");
        PreparedStatement consulta;
        ResultSet resultado;
        // Reads every resident row and compares ids in Java rather than in SQL, so each login
        // scans the whole table.
        consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela ");
        String acum="2";
        resultado = consulta.executeQuery();
            while (resultado.next()) {
                if(resultado.getString("id").equals(usuario)){
                    // checkpw hashes the given password with the salt stored in contrasena and
                    // compares the result with the stored hash.
                    boolean s = BCrypt.checkpw(contraseña,resultado.getString("contrasena"));
                    if(s){
                        texto+="0,";
                        texto+=resultado.getString("id")+",";
                        texto+=resultado.getString("ciudadelas")+";";
                    }

                }
            }
            // acum is the literal "2" and is never reassigned, so the visitor table is searched
            // after the resident table on every call.
            if(acum=="2"){
                consulta = cnx.prepareStatement("SELECT * FROM `info_visitantes`");
                resultado = consulta.executeQuery();
                while (resultado.next()) {
                    if(resultado.getString("id").equals(usuario)){
                        boolean s = BCrypt.checkpw(contraseña,resultado.getString("contrasena"));
                        if(s){
                            texto+="1,";
                            texto+=resultado.getString("id")+",";
                            texto+="Visitante;";
                        }

                    }
                }
            }
        cnx.close();
    return texto;
}

/**
 * Returns every ciudadela name followed by ';', in result order, or an empty string when the table
 * is empty.
 */
public String Bciudadela() throws Exception{

        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                "root", "DB_PASSWORD");
        PreparedStatement consulta;
        ResultSet resultado;

        consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
        resultado = consulta.executeQuery();
        String ciudadela = "";
        while (resultado.next()) {
            ciudadela+=resultado.getString("ciudadelas")+";";
        }

        cnx.close();
return ciudadela;
}

/**
 * Returns the names of all ciudadelas where this cedula is registered as a resident, each followed
 * by ';'; an empty string means no resident has that id.
 */
public String Busuarios(String cedula) throws Exception{

        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                "root", "DB_PASSWORD");
        PreparedStatement consulta;
        ResultSet resultado;

        consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
        consulta.setString(1, cedula);
        resultado = consulta.executeQuery();
        String registro="";
            while (resultado.next()) {
                registro+=resultado.getString("ciudadelas")+";";
            }
        cnx.close();
    return registro;
}

/**
 * Returns one user's profile as comma-separated text: the literal "Visitante" selects the visitor
 * table, and any other value is treated as a ciudadela name that picks the resident row registered
 * there.
 */
public String Busuarios(String cedula,String ciudadela) throws Exception{

        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app",
                "root", "DB_PASSWORD");
        PreparedStatement consulta;
        ResultSet resultado;
        String registro="";
        if(ciudadela.equals("Visitante")){
            consulta = cnx.prepareStatement("SELECT a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, cedula);
            resultado = consulta.executeQuery();

                    while (resultado.next()) {

                        // Visitor output has five fields and ends with a trailing comma; a second
                        // matching row would be appended directly after it.
                        registro+=resultado.getString("id")+",";
                        registro+=resultado.getString("nombres")+",";
                        registro+=resultado.getString("apellidos")+",";
                        registro+=resultado.getString("status")+",";
                        registro+="Visitante,";


                    }

        }else{
            consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
            consulta.setString(1, cedula);
            resultado = consulta.executeQuery();
            String genero="";
                while (resultado.next()) {
                    // The ciudadela is filtered here in Java, after the query has returned every
                    // ciudadela this cedula belongs to.
                    if(ciudadela.equals(resultado.getString("ciudadelas"))){

                        // Reverses the mapping in registrarResidente: "F" becomes Femenino and
                        // every other code Masculino.
                        if(resultado.getString("genero").equals("F"))
                            genero="Femenino";
                        else
                            genero="Masculino";

                        registro+=resultado.getString("id")+",";
                        registro+=resultado.getString("nombres")+",";
                        registro+=resultado.getString("apellidos")+",";
                        registro+=genero+",";
                        registro+=resultado.getString("correo")+",";
                        registro+=resultado.getString("telefono")+",";
                        registro+=resultado.getString("fecha_nacimiento")+",";
                        registro+=resultado.getString("status")+",";
                        registro+=resultado.getString("invitacion")+",";
                        // Resident output has ten fields with no trailing comma and ends with the
                        // ciudadela name; if nothing matches, the string stays empty.
                        registro+=resultado.getString("ciudadelas");

                    }
                }
        }

        cnx.close();
    return registro;
}
}
