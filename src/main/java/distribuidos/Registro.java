/*
 * Plain mutable holder for nine string fields of one registration, each with a getter and a
 * setter. Nothing here converts, validates or compares values, so any format rules belong to
 * whoever fills or reads it.
 */
package distribuidos;

public class Registro {
    /**
     * Every field is null until its setter is called. The setters store whatever they receive,
     * including null or empty strings, without checks.
     */
    private String cedula, nombres, apellidos, email, celular, ciudadela, contraseña, fecha, sexo;

    public String getCedula() { return cedula; }
    public void setCedula(String cedula) { this.cedula = cedula; }
    public String getNombres() { return nombres; }
    public void setNombres(String nombres) { this.nombres = nombres; }
    public String getApellidos() { return apellidos; }
    public void setApellidos(String apellidos) { this.apellidos = apellidos; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getCelular() { return celular; }
    public void setCelular(String celular) { this.celular = celular; }
    public String getCiudadela() { return ciudadela; }
    public void setCiudadela(String ciudadela) { this.ciudadela = ciudadela; }
    public String getContraseña() { return contraseña; }
    public void setContraseña(String contraseña) { this.contraseña = contraseña; }
    public String getFecha() { return fecha; }
    public void setFecha(String fecha) { this.fecha = fecha; }
    public String getSexo() { return sexo; }
    public void setSexo(String sexo) { this.sexo = sexo; }
}
