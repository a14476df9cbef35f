/*
 * Exposes the BaseDatos operations as the two handlers of a Thrift service interface. registro
 * decodes a comma-separated request whose first field chooses the operation, and login either
 * authenticates a user or lists a visitor's invitations. Each call creates its own BaseDatos, so
 * requests share no connection. Results go back as text: the delimited strings from BaseDatos,
 * "true" or "false" for writes, and "No" or "" when an exception is caught.
 */
package distribuidos;

import Thrift.Servidor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.thrift.TException;

public class Microservicio implements Servidor.Iface {
	/**
	 * Runs a Comunicacion on its own thread; main sets up nothing else.
	 */
	public static void main(String [] args)
	{
            Comunicacion hs = new Comunicacion();
            Thread t = new Thread(hs);
	    t.start();
	}

       /**
        * Dispatches on the first field: "ciudadelas" and "usuario" read user data, the exact
        * message "ciudadela" lists all ciudadelas, and "invitacion", "invitacionR", "registro" and
        * "registroV" write rows; an unknown type returns an empty string. Except for invitacionR,
        * fields are read before the try, so a message with too few fields throws out of this
        * method instead of returning "No".
        */
       @Override
	public String registro(String dato1) {
 
		BaseDatos base=new BaseDatos();
                String dato=dato1.trim();
                // The limit of -1 keeps trailing empty fields, so positions stay fixed:
                // "registroV,a,b,," splits into five parts, the last two empty.
                String[] parts = dato.split(",", -1);
                String tipo = parts[0].trim();
             
                if(tipo.equals("ciudadelas")){
                    String cedula=parts[1].trim();
                    try {
                        String registro=base.Busuarios(cedula);
                        return registro;
                    } catch (Exception ex) {
                        return "No";
                    }
                }else if(tipo.equals("usuario")){
                    String cedula=parts[1].trim();
                    String ciudadela=parts[2].trim();
                    try {
                        String registro=base.Busuarios(cedula,ciudadela);
                        return registro;
                    } catch (Exception ex) {
                        return "No";
                    }
                    }else if(dato.equals("ciudadela")){
                        try {
                            String ciudadela=base.Bciudadela();
                            return ciudadela;
                        } catch (Exception ex) {
                            Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                            return "";
                        }
                    }else if(tipo.equals("invitacion")){
                        // Field order for this type: cedula, nombres, apellidos, email, ciudadela.
                        Registro registro = new Registro();

                        registro.setCedula(parts[1].trim());
                        registro.setEmail(parts[4].trim());
                        registro.setApellidos(parts[3].trim());
                        registro.setNombres(parts[2].trim());
                        registro.setCiudadela(parts[5].trim());

                        try {
                            boolean t=base.invitacion(registro);
                            return t+"";
                        } catch (Exception ex) {
                            return "No";
                        }


                        
                    }else if(tipo.equals("invitacionR")){

                        // Passes the whole split array; invitacionR reads indices 1 to 8 itself.
                        try {
                            boolean t=base.invitacionR(parts);
                            return t+"";
                        } catch (Exception ex) {
                            return "No";
                        }


                        
                    }else if(tipo.equals("registro")){
                        // Field order: nombres, apellidos, email, contraseña, cedula, celular,
                        // fecha, sexo, ciudadela, so the cedula is fifth rather than first.
                        Registro registro = new Registro();

                        registro.setCedula(parts[5].trim());
                        registro.setApellidos(parts[2].trim());
                        registro.setCelular(parts[6].trim());
                        registro.setCiudadela(parts[9].trim());
                        registro.setContraseña(parts[4].trim());
                        registro.setEmail(parts[3].trim());
                        registro.setFecha(parts[7].trim());
                        registro.setNombres(parts[1].trim());
                        registro.setSexo(parts[8].trim());
                        
                        try {
                            boolean t=base.registrarResidente(registro);
                            return t+"";
                        } catch (Exception ex) {
                            return "No";
                        }


                        
                    }else if(tipo.equals("registroV")){
                // Field order: nombres, apellidos, cedula, contraseña.
                Registro registro = new Registro();
                
                registro.setCedula(parts[3].trim());
                registro.setApellidos(parts[2].trim());
                registro.setContraseña(parts[4].trim());
                registro.setNombres(parts[1].trim());
                
                try {
                    boolean t=base.registrarVisitante(registro);
                    return t+"";
                } catch (Exception ex) {
                   return "No";
                }

        }

         return "";
	}

        
    /**
     * A password of exactly "Visitante" is not checked as a password; it returns the invitation
     * list for usuario, which is not trimmed. Any other value is trimmed along with usuario and
     * checked by consulta. Errors are logged and returned as an empty string, the same result as a
     * failed login or a visitor with no current invitations.
     */
    @Override
    public String login(String usuario, String password) throws TException {
        BaseDatos base=new BaseDatos();
        if (password.equals("Visitante")){
            try {
                String invitaciones=base.invitaciones(usuario);
                return invitaciones;                
            } catch (Exception ex) {
                Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                return "";
            }
        }else{
            String usuario1=usuario.trim();
            String password1=password.trim();

                    try {
                        String ciudadela=base.consulta(usuario1, password1);
                        return ciudadela;
                    } catch (Exception ex) {
                        Logger.getLogger(Microservicio.class.getName()).log(Level.SEVERE, null, ex);
                        return "";
                    }

        }
    }
}
