package oracle.cloudstorage.ftm;

/**
 * Credentials and address for signing in to the storage service: the user with service name and
 * identity domain, or a user name that already holds them ("Storage-acme:user1").
 */
public class FileTransferAuth {
  private String user;
  private char[] password;
  private String serviceName;
  private String serviceUrl;
  private String identityDomain;

  public FileTransferAuth(String user, char[] password, String serviceUrl) {
    this.user = user;
    this.password = password;
    this.serviceUrl = serviceUrl;
  }

  public FileTransferAuth(String user, char[] password, String serviceName, String serviceUrl, String identityDomain) {
    this(user, password, serviceUrl);
    this.serviceName = serviceName;
    this.identityDomain = identityDomain;
  }

  public String getUser() {
    return user;
  }

  public char[] getAuthPassword() {
    return password;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getServiceUrl() {
    return serviceUrl;
  }

  public String getIdentityDomain() {
    return identityDomain;
  }
}
