/*
 * Tests the service end to end. arrancar launches it once and waits for its port, then each test
 * opens a fresh Thrift binary client, sends comma-separated request strings built by the helpers,
 * and compares the text replies. Some tests also query the database directly, either to check a
 * stored row or to count open connections before and after a rejected request. The helpers fix the
 * field order each request type uses.
 */
package distribuidos;

import static org.junit.Assert.assertEquals;

import Thrift.Servidor;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

/** Calls the service as a Thrift client would; empties qr_app's tables before each test. */
public class MicroservicioTest {
    /**
     * Opened in preparar and closed in cerrar, so each test uses its own socket.
     */
    private TTransport transporte;
    private Servidor.Client cliente;

    @BeforeClass
    public static void arrancar() throws Exception {
        // The polling loop below only runs if main returns, so the server has to keep serving on
        // another thread.
        Microservicio.main(new String[0]);
        // Tries up to 101 connects with 100 ms pauses, about 10 s in all. The first successful
        // connect returns at once, and the last failure is rethrown to fail the class.
        for (int intento = 0; ; intento++) {
            try (Socket socket = new Socket("localhost", 9090)) {
                return;
            } catch (IOException ex) {
                if (intento == 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void preparar() throws Exception {
        try (Connection cnx = conexion(); Statement st = cnx.createStatement()) {
            // TRUNCATE also restarts MySQL auto-increment numbering, so rows get the same ids in
            // every test.
            for (String tabla : new String[] {"ciudadelas", "info_residentes", "info_visitantes", "info_invitaciones", "info_invitaciones_norm"})
                st.executeUpdate("TRUNCATE TABLE " + tabla);
            // Insert order gives Olivos, Ceibos and Lagos ids 1, 2 and 3. The ciudadela listing
            // and the id_ciudadela check rely on this.
            st.executeUpdate("INSERT INTO ciudadelas (ciudadelas) VALUES ('Olivos'), ('Ceibos'), ('Lagos')");
        }
        transporte = new TSocket("localhost", 9090);
        transporte.open();
        cliente = new Servidor.Client(new TBinaryProtocol(transporte));
    }

    @After
    public void cerrar() {
        transporte.close();
    }

    private static Connection conexion() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "root", "DB_PASSWORD");
    }

    /** Connections open in MariaDB, once those just closed have ended. */
    private static int conexiones() throws Exception {
        // The pause lets connections the server just closed end before they are counted. This
        // query's own connection is counted too, but it appears on both sides of each comparison.
        Thread.sleep(200);
        try (Connection cnx = conexion(); Statement st = cnx.createStatement();
             ResultSet fila = st.executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
            fila.next();
            // SHOW STATUS returns name and value columns, so column 2 is the count.
            return fila.getInt(2);
        }
    }

    private String residente(String cedula, String ciudadela) throws Exception {
        // Fields go in the order nombres, apellidos, email, password, cedula, celular, fecha,
        // sexo, ciudadela. The password is a fresh BCrypt hash of "clave", while login tests send
        // the plain "clave".
        return cliente.registro("registro,Ana,Perez,ana@mail.com," + BCrypt.hashpw("clave", BCrypt.gensalt())
                + "," + cedula + ",0991234567,1990-05-20,Femenino," + ciudadela);
    }

    private String visitante(String cedula) throws Exception {
        return cliente.registro("registroV,Luis,Mora," + cedula + "," + BCrypt.hashpw("clave", BCrypt.gensalt()));
    }

    private static Date enHoras(int horas) {
        // The long literal makes the product long, so hour counts above 596 don't overflow int.
        return new Date(System.currentTimeMillis() + horas * 3600_000L);
    }

    private String invitacionR(String residente, String visitante, Date desde, Date hasta, String ciudadela) throws Exception {
        // Dates are formatted in the JVM's default time zone.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return cliente.registro("invitacionR," + residente + "," + visitante + ",Luis,Mora,luis@mail.com,"
                + formato.format(desde) + "," + formato.format(hasta) + "," + ciudadela);
    }

    private static String periodo(Date desde, Date hasta) {
        // Rebuilds the period text that login reports for an invitation, with day and month names
        // in the default locale.
        SimpleDateFormat dia = new SimpleDateFormat("E dd MMM");
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
        return dia.format(desde) + " desde las " + hora.format(desde) + "-" + dia.format(hasta) + " hasta las " + hora.format(hasta);
    }

    @Test
    public void listaTodasLasCiudadelas() throws Exception {
        assertEquals("Olivos;Ceibos;Lagos;", cliente.registro("ciudadela"));
    }

    @Test
    public void listaLasCiudadelasDeUnResidente() throws Exception {
        residente("100", "Olivos");
        residente("100", "Ceibos");
        assertEquals("Olivos;Ceibos;", cliente.registro("ciudadelas,100"));
    }

    @Test
    public void daElPerfilDeResidenteYDeVisitante() throws Exception {
        residente("100", "Olivos");
        residente("100", "Ceibos");
        visitante("200");
        // The profile is the one for the requested ciudadela, Ceibos, not the first registered.
        assertEquals("100,Ana,Perez,Femenino,ana@mail.com,0991234567,1990-05-20,P,N,Ceibos", cliente.registro("usuario,100,Ceibos"));
        assertEquals("200,Luis,Mora,A,Visitante,", cliente.registro("usuario,200,Visitante"));
    }

    @Test
    public void registraUnResidente() throws Exception {
        assertEquals("true", residente("100", "Olivos"));
    }

    @Test
    public void registraUnVisitante() throws Exception {
        assertEquals("true", visitante("200"));
    }

    @Test
    public void guardaUnaInvitacionSinRegistro() throws Exception {
        assertEquals("true", cliente.registro("invitacion,100,Luis,Mora,luis@mail.com,Ceibos"));
        try (Connection cnx = conexion(); Statement st = cnx.createStatement();
             ResultSet fila = st.executeQuery("SELECT * FROM info_invitaciones_norm")) {
            fila.next();
            // id_ciudadela 2 is Ceibos because of the insert order in preparar.
            assertEquals("100,Luis,Mora,luis@mail.com,2", fila.getString("id_residente") + "," + fila.getString("nombres") + ","
                    + fila.getString("apellidos") + "," + fila.getString("correo") + "," + fila.getString("id_ciudadela"));
        }
    }

    @Test
    public void guardaUnaInvitacionAUnVisitante() throws Exception {
        assertEquals("true", invitacionR("100", "200", enHoras(-1), enHoras(24), "Olivos"));
    }

    @Test
    public void iniciaSesionEnCadaCiudadelaYComoVisitante() throws Exception {
        residente("100", "Olivos");
        residente("100", "Ceibos");
        visitante("100");
        // One entry per role: 0 for each residente ciudadela, 1 for the visitante account.
        assertEquals("0,100,Olivos;0,100,Ceibos;1,100,Visitante;", cliente.login("100", "clave"));
    }

    @Test
    public void listaLasInvitacionesDeUnVisitante() throws Exception {
        residente("100", "Olivos");
        residente("101", "Ceibos");
        // ahora is an hour in the past, so the first invitation is running and reported Activa.
        // The second only starts tomorrow, so it is reported No Activa.
        Date ahora = enHoras(-1), manana = enHoras(24), pasado = enHoras(48);
        invitacionR("100", "200", ahora, manana, "Olivos");
        invitacionR("101", "200", manana, pasado, "Ceibos");
        assertEquals("Olivos,Ana Perez," + periodo(ahora, manana) + ",Activa,100;"
                + "Ceibos,Ana Perez," + periodo(manana, pasado) + ",No Activa,101;", cliente.login("200", "Visitante"));
    }

    @Test
    public void noRegistraDosVecesLaMismaCedula() throws Exception {
        residente("100", "Olivos");
        int abiertas = conexiones();
        // The same cedula is refused in the same ciudadela but accepted in another one.
        assertEquals("false", residente("100", "Olivos"));
        assertEquals("true", residente("100", "Ceibos"));
        visitante("200");
        assertEquals("false", visitante("200"));
        // An unchanged count shows that rejected registrations leave no connection open.
        assertEquals(abiertas, conexiones());
    }

    @Test
    public void claveErradaNoIniciaSesion() throws Exception {
        residente("100", "Olivos");
        visitante("100");
        assertEquals("", cliente.login("100", "otra"));
    }

    @Test
    public void reglasDeLasInvitaciones() throws Exception {
        residente("100", "Olivos");
        // The invitation ended a day ago, so login lists nothing for visitante 200.
        invitacionR("100", "200", enHoras(-48), enHoras(-24), "Olivos");
        assertEquals("", cliente.login("200", "Visitante"));
        int abiertas = conexiones();
        // A second invitation for the same residente, visitante and ciudadela is expected to be
        // refused, even though the first has expired.
        assertEquals("false", invitacionR("100", "200", enHoras(1), enHoras(2), "Olivos"));
        assertEquals(abiertas, conexiones());
    }

    @Test
    public void unTipoDesconocidoNoResponde() throws Exception {
        // A request type the service doesn't handle gets an empty reply.
        assertEquals("", cliente.registro("borrar,100"));
    }
}
