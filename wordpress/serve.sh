#!/usr/bin/env bash
# Serves Debian's WordPress over HTTPS on https://localhost:8443 for the command-sync tests:
# installs wordpress and mariadb-server, starts MariaDB and Apache, makes a certificate for
# localhost and the PKCS12 trust store that the test JVM is given, installs WordPress and
# publishes the pages the tests read. It can run twice.
set -euo pipefail
PORT=8443
DIR=/var/tmp/keybridge-wordpress
export DEBIAN_FRONTEND=noninteractive

if ! dpkg -s wordpress mariadb-server >/dev/null 2>&1; then
  apt-get install -y -qq --no-install-recommends wordpress mariadb-server curl openssl >/dev/null
fi
service mariadb start >/dev/null
mysql -e "CREATE DATABASE IF NOT EXISTS wordpress;
  CREATE USER IF NOT EXISTS 'wordpress'@'localhost' IDENTIFIED BY 'keybridge';
  GRANT ALL ON wordpress.* TO 'wordpress'@'localhost';"

mkdir -p "$DIR"
if [ ! -f "$DIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$DIR/cert.pem" -storetype PKCS12 \
    -keystore "$DIR/truststore.p12" -storepass keybridge >/dev/null
fi

cat > /etc/wordpress/config-localhost.php <<PHP
<?php
define('DB_NAME', 'wordpress');
define('DB_USER', 'wordpress');
define('DB_PASSWORD', 'keybridge');
define('DB_HOST', 'localhost');
define('WP_HOME', 'https://localhost:$PORT');
define('WP_SITEURL', 'https://localhost:$PORT');
PHP

cat > /etc/apache2/sites-available/keybridge-wordpress.conf <<CONF
Listen $PORT
<VirtualHost *:$PORT>
  ServerName localhost
  DocumentRoot /usr/share/wordpress
  Alias /wp-content /var/lib/wordpress/wp-content
  SSLEngine on
  SSLCertificateFile $DIR/cert.pem
  SSLCertificateKeyFile $DIR/key.pem
  <Directory /usr/share/wordpress>
    Require all granted
    FallbackResource /index.php
  </Directory>
  <Directory /var/lib/wordpress/wp-content>
    Require all granted
  </Directory>
</VirtualHost>
CONF
a2enmod -q ssl >/dev/null
a2ensite -q keybridge-wordpress >/dev/null
apache2ctl graceful 2>/dev/null || apache2ctl start

# The install, pretty permalinks (/wp-json/ needs them) and the pages, from the php CLI.
php <<'PHP'
<?php
$_SERVER['HTTP_HOST'] = 'localhost';
define('WP_INSTALLING', true);
require '/usr/share/wordpress/wp-load.php';
require_once ABSPATH . 'wp-admin/includes/upgrade.php';
if (!is_blog_installed()) {
    wp_install('KeyBridge', 'admin', 'admin@localhost.localdomain', false, '', wp_generate_password());
}
update_option('permalink_structure', '/%postname%/');
flush_rewrite_rules();
$pages = [
    'commandes-clavier' => '<h2>Réseau</h2><h3>Adresse IP</h3><p>Affiche les interfaces.</p>'
        . '<pre>ip addr</pre><h3>Ping</h3><pre>ping -c 3 localhost</pre>'
        . '<h2>Fichiers</h2><h3>Lister</h3><p>Tout, détaillé.</p><pre>ls -la</pre>',
    'regles' => '<pre>avant tout titre</pre><h3>Sans catégorie</h3><p>Première description</p>'
        . '<p>Seconde ignorée</p><pre>echo "a &amp; b" &lt; in</pre><pre>second bloc ignoré</pre>'
        . '<h2>Texte &amp; signes</h2><h3>L\'apostrophe</h3><pre>printf \'%s\n\' "été"</pre>'
        . "<h3>Deux lignes</h3><pre>cd /tmp\nls -la</pre>",
    'sans-code' => '<h2>Vide</h2><h3>Titre seul</h3><p>Pas de bloc de code.</p>',
];
foreach ($pages as $slug => $html) {
    $page = get_page_by_path($slug);
    wp_insert_post(wp_slash([
        'ID' => $page ? $page->ID : 0, 'post_type' => 'page', 'post_status' => 'publish',
        'post_name' => $slug, 'post_title' => $slug,
        'post_content' => "<!-- wp:html -->\n$html\n<!-- /wp:html -->",
    ]));
}
PHP

for i in $(seq 1 30); do
  if curl -sf --cacert "$DIR/cert.pem" "https://localhost:$PORT/wp-json/wp/v2/pages?slug=regles&_fields=content" >/dev/null; then
    echo "WordPress serves https://localhost:$PORT (trust store $DIR/truststore.p12)"
    exit 0
  fi
  sleep 1
done
echo "WordPress did not answer on https://localhost:$PORT" >&2
exit 1
